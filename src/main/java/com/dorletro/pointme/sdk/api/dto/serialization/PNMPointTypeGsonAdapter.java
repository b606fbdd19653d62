package com.dorletro.pointme.sdk.api.dto.serialization;

import com.dorletro.pointme.sdk.api.dto.PNMPoi;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Reads a point type given by name (any case) or by ordinal. Anything else becomes Unknown, so
 * one odd point does not fail the whole list.
 */
public class PNMPointTypeGsonAdapter implements JsonDeserializer<PNMPoi.Type> {

    @Override
    public PNMPoi.Type deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || !json.isJsonPrimitive()) {
            return PNMPoi.Type.Unknown;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        PNMPoi.Type[] types = PNMPoi.Type.values();
        if (primitive.isNumber()) {
            int ordinal = primitive.getAsInt();
            return ordinal >= 0 && ordinal < types.length ? types[ordinal] : PNMPoi.Type.Unknown;
        }
        for (PNMPoi.Type type : types) {
            if (type.name().equalsIgnoreCase(primitive.getAsString())) {
                return type;
            }
        }
        return PNMPoi.Type.Unknown;
    }
}
