/*
 * Binds one platform's custom event to the context and server extras it loads with, and acts as
 * that event's listener: loadAd hands over this adapter rather than the app's listener. A load
 * result reaches the cache manager first and the app listener second, so the manager has already
 * recorded the adapter when the app hears of it. Playback events skip the manager and only pass on
 * to the app listener. show and invalidate go straight to the custom event.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * What DGAdCacheMgr keeps: one platform's custom event. Its load result goes to the cache, and
 * every event also to the app's listener when there is one.
 */
public class DGAdAdapter implements DGAdRewardedVideoCustomEventListener {
    private final DGAdCacheMgr mCacheMgr;
    private final String mPlatformId;
    private final DGAdRewardedVideoCustomEvent mCustomEvent;
    private final Context mContext;
    private final Map<String, Object> mServerExtras;
    /**
     * May be null; every callback checks it before forwarding.
     */
    private final DGAdRewardedVideoCustomEventListener mAppListener;

    public DGAdAdapter(DGAdCacheMgr cacheMgr, String platformId,
                       DGAdRewardedVideoCustomEvent customEvent, Context context,
                       Map<String, Object> serverExtras,
                       DGAdRewardedVideoCustomEventListener appListener) {
        mCacheMgr = cacheMgr;
        mPlatformId = platformId;
        mCustomEvent = customEvent;
        mContext = context;
        mServerExtras = serverExtras;
        mAppListener = appListener;
    }

    public String getPlatformId() {
        return mPlatformId;
    }

    /**
     * Passes this adapter as the listener, so the event's load and playback callbacks come back
     * through the methods below.
     */
    public void loadAd() {
        mCustomEvent.loadRewardedVideo(mContext, this, mServerExtras);
    }

    public void show() {
        mCustomEvent.show();
    }

    /**
     * Tells the custom event to drop its ad; this method sends nothing to the cache manager.
     */
    public void invalidate() {
        mCustomEvent.onInvalidate();
    }

    @Override
    public void onRewardedVideoLoadSuccess() {
        mCacheMgr.onCacheLoaded(this);
        if (null != mAppListener) {
            mAppListener.onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) {
        // The manager hears of the failure even when no app listener is set.
        mCacheMgr.onCacheFailed(this, errorCode);
        if (null != mAppListener) {
            mAppListener.onRewardedVideoLoadFailure(errorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        if (null != mAppListener) {
            mAppListener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) {
        if (null != mAppListener) {
            mAppListener.onRewardedVideoPlaybackError(errorCode);
        }
    }

    @Override
    public void onRewardedVideoClicked() {
        if (null != mAppListener) {
            mAppListener.onRewardedVideoClicked();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        if (null != mAppListener) {
            mAppListener.onRewardedVideoCompleted();
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        if (null != mAppListener) {
            mAppListener.onRewardedVideoClosed();
        }
    }
}
