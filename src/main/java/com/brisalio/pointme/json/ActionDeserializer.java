/*
 * Turns a JSON object into one of four Action subclasses, picked by its "type" string, with each
 * case reading its own keys and calling that subclass's constructor. Scalar keys go through getInt
 * and getBoolean, and list keys go to Gson's context with the TypeToken types below. A missing
 * "type" reads as "" and falls to the default branch.
 */
package com.brisalio.pointme.json;

import com.brisalio.pointme.model.action.Action;
import com.brisalio.pointme.model.action.Advert;
import com.brisalio.pointme.model.action.LaunchAdvertAction;
import com.brisalio.pointme.model.action.LaunchStopAction;
import com.brisalio.pointme.model.action.LaunchTourAction;
import com.brisalio.pointme.model.action.LaunchWebAction;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads an Action by its "type" key, the simple class name, through the action's constructor.
 * Missing number keys read as 0 and missing flags as false. An unknown type gives null.
 */
public class ActionDeserializer implements JsonDeserializer<Action> {

    /**
     * Built once. A TypeToken subclass keeps the List element type, which List.class alone loses
     * to erasure.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() { }.getType();
    private static final Type ADVERT_LIST = new TypeToken<List<Advert>>() { }.getType();

    @Override
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";

        switch (type) {
            case "LaunchStopAction":
                return new LaunchStopAction(getInt(object, "stopId"), getBoolean(object, "autoplay"));
            case "LaunchTourAction":
                return new LaunchTourAction(getInt(object, "tourId"));
            case "LaunchWebAction":
                // If "urls" is absent, object.get gives null and the context returns null, so the
                // action receives a null list.
                List<String> urls = context.deserialize(object.get("urls"), STRING_LIST);
                return new LaunchWebAction(urls);
            case "LaunchAdvertAction":
                List<Advert> adverts = context.deserialize(object.get("adverts"), ADVERT_LIST);
                // For example, {"type":"LaunchAdvertAction","advertFPS":25} gives 0 for the beacon
                // uuid, length and offset, 25 fps, false for the no-loop flag, and null adverts.
                return new LaunchAdvertAction(
                        getInt(object, "uuidOfBeaconWithVideoSyncData"),
                        getInt(object, "advertTotalLengthMillis"),
                        getInt(object, "advertOffsetMillis"),
                        getInt(object, "advertFPS"),
                        getBoolean(object, "advertDoesNotLoop"),
                        adverts);
            default:
                // Unknown types return null rather than throwing, so callers must handle a null
                // Action.
                return null;
        }
    }

    private static int getInt(JsonObject object, String key) {
        // A key present with a JSON null value passes has() but makes getAsInt throw.
        return object.has(key) ? object.get(key).getAsInt() : 0;
    }

    private static boolean getBoolean(JsonObject object, String key) {
        // The && skips the read when the key is absent, and a string "true" also reads as true.
        return object.has(key) && object.get(key).getAsBoolean();
    }

}
