/*
 * Adapts the Unity Ads SDK to the mediation layer's rewarded-video custom event, turning SDK
 * callbacks into calls on the stored listener. A load stores the listener and context, resolves a
 * placement id from the server extras, and registers this object with UnityRouter under that id
 * before starting the SDK if needed. Load success reaches the listener either right after
 * initialisation, if the SDK is already ready, or later from onUnityAdsReady. The mLoadRequested
 * flag links the two paths. show and isReady work on the resolved placement, and onInvalidate
 * drops the listener, context and router registration.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Map;

public class UnityRewardedVideo extends DGAdRewardedVideoCustomEvent implements IUnityAdsExtendedListener {

    /**
     * Placement name passed to UnityRouter.placementIdForExtras as the fallback when the extras
     * supply none.
     */
    public static final String DEFAULT_PLACEMENT = "rewardedVideo";

    private DGAdRewardedVideoCustomEventListener mListener = null;
    private String mPlacementId = null;

    /**
     * True between a load call and the first ready signal, so load success is reported at most
     * once per load request.
     */
    private boolean mLoadRequested = false;
    private Context mContext = null;

    @Override
    public void loadRewardedVideo(Context context,
                                  DGAdRewardedVideoCustomEventListener listener,
                                  Map<String, Object> serverExtras) {

        mListener = listener;
        mContext = context;

        // The listener is called here without a null check, so callers must pass a non-null
        // listener.
        if (mContext == null) {
            DGAdLog.e("context is null");
            mListener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mLoadRequested = true;

        mPlacementId = UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);

        // Removing before adding means this instance replaces any listener already registered for
        // the same placement.
        UnityRouter.removeListener(mPlacementId);
        UnityRouter.addListener(mPlacementId, this);

        // When the SDK is already initialised, nothing is reported here and success comes only
        // through onUnityAdsReady.
        if (!UnityAds.isInitialized()) {
            try {
                // The context must be an Activity, because it is cast here and again in show.
                UnityRouter.initUnityAds(serverExtras, (Activity) context);
                //initUnityAds can return before onUnityAdsReady is called so check if UnityAds is ready just in case
                if (UnityAds.isReady()) {
                    mLoadRequested = false;
                    mListener.onRewardedVideoLoadSuccess();
                }
            } catch (UnityRouter.UnityAdsException e) {
                DGAdLog.e("initUnityAds UnityAdsException:%s", e);
                mListener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            }
        }

    }

    @Override
    public boolean isReady() {
        return UnityAds.isReady(mPlacementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            UnityAds.show((Activity) mContext, mPlacementId);
        } else {
            DGAdLog.e("mRewardedVideo is not Ready!");
            if (mListener != null) {
                mListener.onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mContext = null;
        mListener = null;

        if (mPlacementId != null) {
            // Only unregisters if the router still points at this instance, so a newer instance
            // loaded for the same placement keeps its registration.
            if (UnityRouter.getListener(mPlacementId) == this) {
                UnityRouter.removeListener(mPlacementId);
            }
            mPlacementId = null;
        }

    }

    @Override
    public void onUnityAdsClick(final String placementId) {
        if (mListener != null) {
            mListener.onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsPlacementStateChanged(final String placementId, final UnityAds.PlacementState oldState, final UnityAds.PlacementState newState) {
    }

    @Override
    public void onUnityAdsReady(final String placementId) {
        // Ready events that arrive with no pending load, or after the immediate check in
        // loadRewardedVideo already reported success, are ignored.
        if (mLoadRequested) {
            mLoadRequested = false;
            if (mListener != null) {
                mListener.onRewardedVideoLoadSuccess();
            }
        }
    }

    @Override
    public void onUnityAdsStart(final String placementId) {
        if (mListener != null) {
            mListener.onRewardedVideoStarted();
        }
    }

    @Override
    public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
        // Playback ends the registration for this placement, so a later ad for it needs a fresh
        // load to receive callbacks.
        UnityRouter.removeListener(mPlacementId);
        if (mListener != null) {
            // A completed finish reports completed and then closed, an error reports playback
            // error and then closed, and any other state such as skipped reports only closed.
            if (UnityAds.FinishState.COMPLETED.equals(finishState)) {
                mListener.onRewardedVideoCompleted();
            } else if (UnityAds.FinishState.ERROR.equals(finishState)) {
                mListener.onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
            }
            mListener.onRewardedVideoClosed();
        }
    }

    @Override
    public void onUnityAdsError(final UnityAds.UnityAdsError unityAdsError, final String message) {
        if (mListener != null) {
            // Reported as a load failure whether or not a load is pending, with the SDK error
            // mapped through UnityRouter.UnityAdsUtils.
            mListener.onRewardedVideoLoadFailure(UnityRouter.UnityAdsUtils.getErrorCode(unityAdsError));
        }
    }

}
