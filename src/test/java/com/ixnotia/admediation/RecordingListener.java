package com.ixnotia.admediation;

import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.List;

/** Writes down each rewarded-video event, in order. */
class RecordingListener implements DGAdRewardedVideoCustomEventListener {
    final List<String> events = new ArrayList<>();

    @Override
    public void onRewardedVideoLoadSuccess() {
        events.add("loaded");
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) {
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
