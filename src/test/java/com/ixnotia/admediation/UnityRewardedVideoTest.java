/*
 * Tests UnityRewardedVideo on its own: UnityAds.fill presets how a placement finishes and whether
 * it was clicked, and idling the main looper delivers the results to a RecordingListener. The
 * cases cover a load followed by show, the event sequence for each finish state, extras or
 * contexts that fail the load, and routing through UnityRouter when several videos share the SDK's
 * single listener.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.RecordingListener.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.FinishState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityRewardedVideoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null argument leaves its key out, so missing keys can be tested; the keys are the ones
     * UnityRouter reads.
     */
    static Map<String, Object> extras(String gameId, String placementId) {
        Map<String, Object> extras = new HashMap<>();
        if (null != gameId) {
            extras.put("platform_app_id", gameId);
        }
        if (null != placementId) {
            extras.put("platform_placement_id", placementId);
        }
        return extras;
    }

    /**
     * Idles at once so the fill's callbacks are delivered before the caller asserts.
     */
    private static void fill(String placementId, FinishState finishState, boolean clicked) {
        UnityAds.fill(placementId, finishState, clicked);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsOnceFilledThenShows() {
        UnityRewardedVideo video = new UnityRewardedVideo();
        RecordingListener listener = load(video, activity, extras("1234567", "rewardedVideo"));
        assertTrue(UnityAds.isInitialized());
        // Loading alone reports nothing; the load succeeds only once the placement is filled.
        assertEquals(List.of(), listener.events);

        // clicked is true, so "clicked" appears between started and completed.
        fill("rewardedVideo", FinishState.COMPLETED, true);
        assertEquals(List.of("loaded"), listener.events);
        assertTrue(video.isReady());

        video.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "started", "clicked", "completed", "closed"), listener.events);
        assertFalse(video.isReady());
    }

    @Test
    public void showReportsHowTheViewerFinished() {
        // SKIPPED reports no completion, and ERROR reports a playback error in its place.
        Map<FinishState, List<String>> expected = Map.of(
                FinishState.SKIPPED, List.of("started", "closed"),
                FinishState.ERROR, List.of("started", "playbackError:VIDEO_PLAYBACK_ERROR", "closed"));
        for (Map.Entry<FinishState, List<String>> entry : expected.entrySet()) {
            UnityRewardedVideo video = new UnityRewardedVideo();
            RecordingListener listener = load(video, activity, extras("1234567", "rewardedVideo"));
            fill("rewardedVideo", entry.getKey(), false);
            // Clears the load's event so only show's events are compared.
            listener.events.clear();
            video.show();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry.getValue(), listener.events);
        }

        UnityRewardedVideo notReady = new UnityRewardedVideo();
        RecordingListener listener = load(notReady, activity, extras("1234567", "rewardedVideo"));
        // Never filled: show reports VIDEO_NOT_AVAILABLE at once, without any idling.
        notReady.show();
        assertEquals(List.of("playbackError:VIDEO_NOT_AVAILABLE"), listener.events);
    }

    @Test
    public void badConfigurationFailsTheLoad() {
        // A null context fails as a configuration error, while a missing or empty game id fails as
        // an internal error.
        assertEquals(List.of("failed:ADAPTER_CONFIGURATION_ERROR"),
                load(new UnityRewardedVideo(), null, extras("1234567", "rewardedVideo")).events);
        assertEquals(List.of("failed:INTERNAL_ERROR"), load(new UnityRewardedVideo(), activity, extras(null, "a")).events);
        assertEquals(List.of("failed:INTERNAL_ERROR"), load(new UnityRewardedVideo(), activity, extras("", "b")).events);
        // the SDK refuses a game id that is not a number
        assertEquals(List.of("failed:ADAPTER_CONFIGURATION_ERROR"),
                load(new UnityRewardedVideo(), activity, extras("game", "c")).events);
        // None of the failed loads left the SDK initialized.
        assertFalse(UnityAds.isInitialized());

        // no placement id: the default placement
        RecordingListener listener = load(new UnityRewardedVideo(), activity, extras("1234567", null));
        // Filling the default placement is what completes this load.
        fill(UnityRewardedVideo.DEFAULT_PLACEMENT, FinishState.COMPLETED, false);
        assertEquals(List.of("loaded"), listener.events);
    }

    @Test
    public void eachPlacementGetsOnlyItsOwnEvents() {
        UnityRewardedVideo first = new UnityRewardedVideo();
        RecordingListener firstListener = load(first, activity, extras("1234567", "p1"));
        UnityRewardedVideo second = new UnityRewardedVideo();
        RecordingListener secondListener = load(second, activity, extras("1234567", "p2"));
        // Only p2 is filled and shown.
        fill("p2", FinishState.COMPLETED, false);
        second.show();
        shadowOf(Looper.getMainLooper()).idle();
        // p2's events reach p2's listener alone.
        assertEquals(List.of(), firstListener.events);
        assertEquals(List.of("loaded", "started", "completed", "closed"), secondListener.events);

        // an older instance on p1 that is invalidated leaves the newer one its events
        UnityRewardedVideo newer = new UnityRewardedVideo();
        RecordingListener newerListener = load(newer, activity, extras("1234567", "p1"));
        // Invalidated after newer took p1, first does not take the newer video's events away.
        first.onInvalidate();
        fill("p1", FinishState.COMPLETED, false);
        assertEquals(List.of("loaded"), newerListener.events);
        assertEquals(List.of(), firstListener.events);
    }
}
