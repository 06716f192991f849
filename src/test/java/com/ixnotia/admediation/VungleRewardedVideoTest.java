/*
 * Tests VungleRewardedVideo on its own; Vungle.fill presets a placement's play outcome as whether
 * it completes, whether it is clicked and an error to raise, and an unfilled placement fails with
 * no fill. Besides loading and showing, the tests cover extras that fail before the SDK is called
 * and the consent set from the default Locale, which is why restoreLocale resets the Locale after
 * each test.
 */
package com.ixnotia.admediation;

import static com.ixnotia.admediation.RecordingListener.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.vungle.warren.Vungle;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VungleRewardedVideoTest {
    /**
     * Captured once when the class loads, before any test changes the default.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    /**
     * The three keys are the app id, the placement to load and the comma-separated list of
     * placements; a null value leaves its key out.
     */
    static Map<String, Object> extras(String appId, String placementId, String placementIds) {
        Map<String, Object> extras = new HashMap<>();
        String[] keys = {"platform_app_id", "platform_placement_id", "platform_placement_ids"};
        String[] values = {appId, placementId, placementIds};
        for (int i = 0; i < keys.length; ++i) {
            if (null != values[i]) {
                extras.put(keys[i], values[i]);
            }
        }
        return extras;
    }

    private static List<String> show(VungleRewardedVideo video, RecordingListener listener) {
        listener.events.clear();
        video.show();
        shadowOf(Looper.getMainLooper()).idle();
        return listener.events;
    }

    @Test
    public void loadsFilledPlacementThenShows() {
        Vungle.fill("P1", true, true, null);
        VungleRewardedVideo video = new VungleRewardedVideo();
        // The list has a space after its comma and still loads.
        RecordingListener listener = load(video, context, extras("app1", "P1", "P1, P2"));
        assertTrue(Vungle.isInitialized());
        assertEquals(List.of("loaded"), listener.events);
        assertTrue(video.isReady());
        // Clicked comes after completed here, unlike the Unity order.
        assertEquals(List.of("started", "completed", "clicked", "closed"), show(video, listener));
        assertFalse(video.isReady());
    }

    @Test
    public void noFillAndPlayOutcomes() {
        VungleRewardedVideo video = new VungleRewardedVideo();
        RecordingListener listener = load(video, context, extras("app1", "P1", "P1,P2"));
        assertEquals(List.of("failed:NETWORK_NO_FILL"), listener.events);
        // Show after a failed load reports VIDEO_NOT_AVAILABLE.
        assertEquals(List.of("playbackError:VIDEO_NOT_AVAILABLE"), show(video, listener));

        // The same video is loaded again for each outcome.
        Vungle.fill("P1", false, false, null);
        listener = load(video, context, extras("app1", "P1", "P1,P2"));
        assertEquals(List.of("started", "closed"), show(video, listener));

        Vungle.fill("P1", false, false, new RuntimeException("broken video"));
        listener = load(video, context, extras("app1", "P1", "P1,P2"));
        // A play error gives only the playback error, with no started or closed.
        assertEquals(List.of("playbackError:VIDEO_PLAYBACK_ERROR"), show(video, listener));
    }

    @Test
    public void badExtrasStartNoSdkCall() {
        // Missing or empty app id, missing or empty placement, no list, a list of only commas, and
        // a placement absent from the list.
        List<Map<String, Object>> bad = List.of(
                extras(null, "P1", "P1,P2"), extras("", "P1", "P1,P2"),
                extras("app1", null, "P1,P2"), extras("app1", "", "P1,P2"),
                extras("app1", "P1", null), extras("app1", "P1", ",,"), extras("app1", "P3", "P1,P2"));
        for (Map<String, Object> extras : bad) {
            assertEquals(extras.toString(), List.of("failed:ADAPTER_CONFIGURATION_ERROR"),
                    load(new VungleRewardedVideo(), context, extras).events);
        }
        assertFalse(Vungle.isInitialized());
        // With good extras, a null context gives INTERNAL_ERROR instead.
        assertEquals(List.of("failed:INTERNAL_ERROR"),
                load(new VungleRewardedVideo(), null, extras("app1", "P1", "P1")).events);
    }

    @Test
    public void consentIsOptedOutInTheEu() {
        // Germany falls under GDPR, so the load opts consent out.
        Locale.setDefault(Locale.GERMANY);
        load(new VungleRewardedVideo(), context, extras("app1", "P1", "P1"));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());
    }

    @Test
    public void consentIsLeftOutsideTheEu() {
        Locale.setDefault(Locale.US);
        load(new VungleRewardedVideo(), context, extras("app1", "P1", "P1"));
        assertTrue(Vungle.isInitialized());
        // Outside the EU no consent status is set.
        assertNull(Vungle.getConsentStatus());
    }

    @Test
    public void invalidatedVideoReportsNothing() {
        Vungle.fill("P1", true, false, null);
        VungleRewardedVideo video = new VungleRewardedVideo();
        RecordingListener listener = new RecordingListener();
        video.loadRewardedVideo(context, listener, extras("app1", "P1", "P1"));
        // Invalidated before the looper runs: no load event reaches the listener, though the ad
        // itself is ready.
        video.onInvalidate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), listener.events);
        assertTrue(video.isReady());
    }
}
