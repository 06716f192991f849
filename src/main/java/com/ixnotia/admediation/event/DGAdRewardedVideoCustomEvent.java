package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * A rewarded video of one ad network. It loads with the server extras of its platform and
 * reports to the listener it was loaded with.
 */
public abstract class DGAdRewardedVideoCustomEvent {

    public interface DGAdRewardedVideoCustomEventListener {
        void onRewardedVideoLoadSuccess();
        void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);
        void onRewardedVideoStarted();
        void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);
        void onRewardedVideoClicked();
        void onRewardedVideoCompleted();
        void onRewardedVideoClosed();
    }

    public abstract void loadRewardedVideo(Context context,
                                           DGAdRewardedVideoCustomEventListener listener,
                                           Map<String, Object> serverExtras);

    public abstract boolean isReady();

    public abstract void show();

    public abstract void onInvalidate();
}
