/*
 * Builds a LaunchAdvertAction from JSON through ActionDeserializer and checks which advert
 * getCurrentAdvert returns for a synced playback position, with looping, without looping and with
 * an offset. The int array given to setVideoSyncPlaybackData is read as minutes, seconds and
 * frames in its last three places, as the traces below show.
 */
package com.brisalio.pointme.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisalio.pointme.json.ActionDeserializer;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class LaunchAdvertActionTest {

    /** Two adverts of 30 s on a 60 s timeline at 25 fps, read as the wayfinding config reads it. */
    private static LaunchAdvertAction advert(boolean doesNotLoop, int offsetMillis) {
        return (LaunchAdvertAction) new GsonBuilder().registerTypeAdapter(Action.class, new ActionDeserializer()).create()
                .fromJson("{type: LaunchAdvertAction, uuidOfBeaconWithVideoSyncData: 201, advertTotalLengthMillis: 60000,"
                        + " advertFPS: 25, advertOffsetMillis: " + offsetMillis + ", advertDoesNotLoop: " + doesNotLoop
                        + ", adverts: [{startMillis: 0, endMillis: 30000, title: Ad1}, {startMillis: 30000, endMillis: 60000, title: Ad2}]}",
                        Action.class);
    }

    @Test
    public void advertAtSyncedPositionLoopsOrEnds() {
        LaunchAdvertAction looping = advert(false, 0);
        // Before any sync data arrives there is no position, so there is no advert.
        assertNull(looping.getCurrentAdvert());
        looping.setVideoSyncPlaybackData(new int[] {0, 0, 10, 0});
        assertEquals("Ad1", looping.getCurrentAdvert().getTitle());
        // 29 s plus 25 frames at 25 fps is 30000 ms, which is Ad2's start, so the shared bound
        // belongs to the later advert.
        looping.setVideoSyncPlaybackData(new int[] {0, 0, 29, 25});
        assertEquals("Ad2", looping.getCurrentAdvert().getTitle());
        // 1 min 10 s is 70000 ms, and looping wraps it by the 60000 ms length to 10000 ms, inside
        // Ad1.
        looping.setVideoSyncPlaybackData(new int[] {0, 1, 10, 0});
        assertEquals("Ad1", looping.getCurrentAdvert().getTitle());

        LaunchAdvertAction once = advert(true, 0);
        once.setVideoSyncPlaybackData(new int[] {0, 0, 40, 0});
        assertEquals("Ad2", once.getCurrentAdvert().getTitle());
        // Without looping, 70000 ms lies past the 60000 ms timeline, so no advert is current.
        once.setVideoSyncPlaybackData(new int[] {0, 1, 10, 0});
        assertNull(once.getCurrentAdvert());

        // The offset moves the timeline after wrapping: 70 s wraps to 10 s, then 25 s later.
        LaunchAdvertAction offset = advert(false, 25000);
        offset.setVideoSyncPlaybackData(new int[] {0, 1, 10, 0});
        assertEquals("Ad2", offset.getCurrentAdvert().getTitle());
    }
}
