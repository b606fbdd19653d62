/*
 * Turns a reported video timecode into a running playback clock and picks the advert whose window
 * covers the current position. The constructor fixes the timeline settings and the advert list.
 * setVideoSyncPlaybackData must run before the position is read, because it stamps the report time
 * and position that getVideoSyncPlaybackPositionNow advances by elapsed wall-clock time.
 * getCurrentAdvert returns null until then, after the end of a non-looping timeline, and whenever
 * no window matches.
 */
package com.brisalio.pointme.model.action;

import java.time.Duration;
import java.time.Instant;

import java.util.List;

public class LaunchAdvertAction extends Action {

    protected int uuidOfBeaconWithVideoSyncData;
    protected int advertTotalLengthMillis;
    protected int advertOffsetMillis;
    protected int advertFPS;
    protected boolean advertDoesNotLoop;
    protected List<Advert> adverts;

    /**
     * Wall-clock time of the last timecode report, paired with videoSyncPlaybackPosition so the
     * position can be advanced by the time since.
     */
    protected Instant reportInstant;
    protected Duration videoSyncPlaybackPosition;  // duration since the virtual start


    // Getters

    public int getUuidOfBeaconWithVideoSyncData() {
        return uuidOfBeaconWithVideoSyncData;
    }

    public int getAdvertTotalLengthMillis() {
        return advertTotalLengthMillis;
    }

    public int getAdvertOffsetMillis() {
        return advertOffsetMillis;
    }

    public int getAdvertFPS() {
        return advertFPS;
    }

    public boolean isAdvertDoesNotLoop() {
        return advertDoesNotLoop;
    }

    public List<Advert> getAdverts() {
        return adverts;
    }


    // Video sync

    public void setVideoSyncPlaybackData(int[] hoursMinutesSecondsAndFrame) {
        int hours = hoursMinutesSecondsAndFrame[0];
        int minutes = hoursMinutesSecondsAndFrame[1];
        int seconds = hoursMinutesSecondsAndFrame[2];
        int frame = hoursMinutesSecondsAndFrame[3];

        // Frames become a fraction of a second at advertFPS, so frame 12 at 25 fps gives 480 ms.
        // An FPS of zero drops the frame part instead of dividing by it.
        int secondFragmentMillis = advertFPS == 0 ? 0 : (int) (1000 * ((double) frame / advertFPS));
        // Example: 0 h, 1 min, 5 s plus 480 ms gives (5 + 60 * (1 + 60 * 0)) * 1000 + 480 = 65480
        // ms.
        int playbackPositionMillis = (seconds + 60 * (minutes + 60 * hours)) * 1000 + secondFragmentMillis;
        reportInstant = Instant.now();
        videoSyncPlaybackPosition = Duration.ofMillis(playbackPositionMillis);
    }

    public Duration getVideoSyncPlaybackPositionNow() {
        return videoSyncPlaybackPosition.plus(Duration.between(reportInstant, Instant.now()));
    }

    public Advert getCurrentAdvert() {
        if (videoSyncPlaybackPosition == null) {
            // Playhead hasn't been set
            return null;
        } else {
            // Playhead exists
            long videoSyncPlaybackPositionMillisNow = getVideoSyncPlaybackPositionNow().toMillis();
            // Only a position strictly past the total length wraps. With a 60000 ms length, 65480
            // ms becomes 5480 ms, while exactly 60000 ms is kept as is.
            if (videoSyncPlaybackPositionMillisNow > advertTotalLengthMillis) {
                if (advertDoesNotLoop) {
                    // Signal the end (no further advert data)
                    return null;
                }
                // Advert loops
                videoSyncPlaybackPositionMillisNow = videoSyncPlaybackPositionMillisNow % advertTotalLengthMillis;
            }
            // The offset is added after wrapping, so it shifts every loop by the same amount. For
            // example, 5480 ms with a 2000 ms offset looks up 7480 ms.
            videoSyncPlaybackPositionMillisNow += advertOffsetMillis;
            // By now, videoSyncPlaybackPositionMillisNow is a position on the advert timeline
            for (Advert advert : adverts) {
                // Adverts are tried in list order and the first half-open window that contains the
                // position wins, so overlapping windows resolve to the earlier entry.
                if (videoSyncPlaybackPositionMillisNow >= advert.getStartMillis() &&
                        videoSyncPlaybackPositionMillisNow < advert.getEndMillis()) {
                    return advert;
                }
            }
            // Nothing matched
            return null;
        }

    }


    // Constructors

    public LaunchAdvertAction(
            int uuidOfBeaconWithVideoSyncData,
            int advertTotalLengthMillis,
            int advertOffsetMillis,
            int advertFPS,
            boolean advertDoesNotLoop,
            List<Advert> adverts
    ) {
        this.uuidOfBeaconWithVideoSyncData = uuidOfBeaconWithVideoSyncData;
        this.advertTotalLengthMillis = advertTotalLengthMillis;
        this.advertOffsetMillis = advertOffsetMillis;
        this.advertFPS = advertFPS;
        this.advertDoesNotLoop = advertDoesNotLoop;
        this.adverts = adverts;
    }

}
