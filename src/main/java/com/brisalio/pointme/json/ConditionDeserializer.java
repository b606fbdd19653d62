package com.brisalio.pointme.json;

import com.brisalio.pointme.model.Condition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a Condition. The type carries no data, so any JSON value gives an empty Condition.
 */
public class ConditionDeserializer implements JsonDeserializer<Condition> {

    @Override
    public Condition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new Condition();
    }

}
