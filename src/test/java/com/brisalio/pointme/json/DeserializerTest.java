/*
 * Checks that the Area and Action deserializers pick the concrete class from a type key, and fall
 * back when the key is missing or unknown. Gson's fromJson on a string reads leniently, which lets
 * the test JSON leave keys and strings unquoted.
 */
package com.brisalio.pointme.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.pointme.model.action.Action;
import com.brisalio.pointme.model.action.LaunchTourAction;
import com.brisalio.pointme.model.action.LaunchWebAction;
import com.brisalio.pointme.model.area.ActionArea;
import com.brisalio.pointme.model.area.Area;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.List;

public class DeserializerTest {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Area.class, new AreaDeserializer())
            .registerTypeAdapter(Action.class, new ActionDeserializer()).create();

    private static Action action(String json) {
        // Wraps the action JSON in an ActionArea with id 5 so it goes through the Area
        // deserializer, then returns the parsed action.
        return ((ActionArea) GSON.fromJson("{type: ActionArea, id: 5, action: " + json + "}", Area.class)).getAction();
    }

    @Test
    public void typeKeyPicksTheClass() {
        // No type and an unknown type both give a plain Area.
        for (String json : new String[] {"{id: 4, beaconConstraints: [{beaconUUID: 7}]}", "{type: Zone, id: 4, beaconConstraints: [{beaconUUID: 7}]}"}) {
            Area plain = GSON.fromJson(json, Area.class);
            assertEquals(Area.class, plain.getClass());
            assertEquals(4, plain.getId());
            // An area without a constraints mode defaults to AND. Missing inside-area constraints
            // come back as an empty list, not null.
            assertEquals("AND", plain.getBeaconConstraintsMode());
            assertEquals(7, plain.getBeaconConstraints().get(0).getBeaconUUID());
            assertTrue(plain.getBeaconConstraintsInsideArea().isEmpty());
        }
        assertEquals(7, ((LaunchTourAction) action("{type: LaunchTourAction, tourId: 7}")).getTourId());
        assertEquals(List.of("a", "b"), ((LaunchWebAction) action("{type: LaunchWebAction, urls: [a, b]}")).getUrls());
        // An unknown action type, or no type at all, yields a null action rather than an error.
        assertNull(action("{type: LaunchGameAction, stopId: 3}"));
        assertNull(action("{stopId: 3}"));
    }
}
