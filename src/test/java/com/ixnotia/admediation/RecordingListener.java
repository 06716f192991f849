/*
 * Test helper that turns each callback into a string in its events list, appending any error code
 * after a colon, so a whole run compares against one List.of(...).
 */
package com.ixnotia.admediation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Writes down each rewarded-video event, in order. */
class RecordingListener implements DGAdRewardedVideoCustomEventListener {
    /**
     * Tests read and clear this list directly between phases.
     */
    final List<String> events = new ArrayList<>();

    /** Loads the video, lets the main looper run what is due, and gives the listener it reported to. */
    static RecordingListener load(DGAdRewardedVideoCustomEvent video, Context context, Map<String, Object> extras) {
        // A fresh recorder for each load, so events of earlier loads never mix in.
        RecordingListener listener = new RecordingListener();
        video.loadRewardedVideo(context, listener, extras);
        // Runs only tasks already due on the main looper; delayed ones stay queued until a test
        // idles for their delay.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        events.add("loaded");
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) {
        // Gives strings such as "failed:NETWORK_NO_FILL".
        events.add("failed:" + errorCode);
    }

    @Override
    public void onRewardedVideoStarted() {
        events.add("started");
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) {
        events.add("playbackError:" + errorCode);
    }

    @Override
    public void onRewardedVideoClicked() {
        events.add("clicked");
    }

    @Override
    public void onRewardedVideoCompleted() {
        events.add("completed");
    }

    @Override
    public void onRewardedVideoClosed() {
        events.add("closed");
    }
}
