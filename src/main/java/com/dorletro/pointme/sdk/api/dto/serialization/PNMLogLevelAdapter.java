/*
 * Converts log levels to and from JSON for Gson. Writing emits the level's value. Reading passes a
 * JSON number to LogLevel.fromValue, or compares a string with each level name ignoring case. The
 * reader never returns null: non-primitive input, an unknown number or an unmatched name all fall
 * back to DEBUG.
 */
package com.dorletro.pointme.sdk.api.dto.serialization;

import com.dorletro.pointme.sdk.api.dto.PNMLogsItem;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a log level as its int value. Reads the int value or, failing that, the level name;
 * anything unknown becomes DEBUG.
 */
public class PNMLogLevelAdapter implements JsonSerializer<PNMLogsItem.LogLevel>, JsonDeserializer<PNMLogsItem.LogLevel> {

    @Override
    public JsonElement serialize(PNMLogsItem.LogLevel src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }

    @Override
    public PNMLogsItem.LogLevel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        PNMLogsItem.LogLevel level = null;
        if (json != null && json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                level = PNMLogsItem.LogLevel.fromValue(primitive.getAsInt());
            } else {
                for (PNMLogsItem.LogLevel l : PNMLogsItem.LogLevel.values()) {
                    // A numeric string such as "3" is not a JSON number, so it reaches this name
                    // comparison, matches no level and gives DEBUG.
                    if (l.name().equalsIgnoreCase(primitive.getAsString())) {
                        level = l;
                    }
                }
            }
        }
        return level != null ? level : PNMLogsItem.LogLevel.DEBUG;
    }
}
