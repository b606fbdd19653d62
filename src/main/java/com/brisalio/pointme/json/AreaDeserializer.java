package com.brisalio.pointme.json;

import com.brisalio.pointme.model.BeaconConstraint;
import com.brisalio.pointme.model.ConstraintFilters;
import com.brisalio.pointme.model.area.ActionArea;
import com.brisalio.pointme.model.area.Area;
import com.brisalio.pointme.model.area.WayfindingArea;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Area by its "type" key, the simple class name. "ActionArea" and "WayfindingArea" are
 * filled field by field; any other value, or none, gives a plain Area.
 */
public class AreaDeserializer implements JsonDeserializer<Area> {

    private static final Type BEACON_CONSTRAINT_LIST = new TypeToken<List<BeaconConstraint>>() { }.getType();

    @Override
    public Area deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";

        // The subclasses have no adapter of their own, so these do not come back here.
        if (type.equals("ActionArea")) {
            return context.deserialize(json, ActionArea.class);
        }
        if (type.equals("WayfindingArea")) {
            return context.deserialize(json, WayfindingArea.class);
        }

        // A plain Area is built by hand: deserializing it as Area would call this adapter again.
        int id = object.get("id").getAsInt();
        String mode = object.has("beaconConstraintsMode") ? object.get("beaconConstraintsMode").getAsString() : "AND";
        List<BeaconConstraint> beaconConstraints = object.has("beaconConstraints")
                ? context.deserialize(object.get("beaconConstraints"), BEACON_CONSTRAINT_LIST)
                : new ArrayList<>();
        List<BeaconConstraint> beaconConstraintsInsideArea = object.has("beaconConstraintsInsideArea")
                ? context.deserialize(object.get("beaconConstraintsInsideArea"), BEACON_CONSTRAINT_LIST)
                : new ArrayList<>();
        ConstraintFilters filters = context.deserialize(object.get("filters"), ConstraintFilters.class);
        return new Area(id, mode, beaconConstraints, beaconConstraintsInsideArea, filters);
    }

}
