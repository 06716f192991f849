/*
 * Holds process-wide routing state for the Unity Ads SDK: a static map from placement id to
 * listener, shared by every caller in the process. initUnityAds hands sRouter to
 * UnityAds.initialize, so SDK callbacks arrive there and are passed to the listener stored for
 * their placement. An event for a placement with no stored listener is dropped, so a listener has
 * to be added before its placement's events come in. Each placement holds at most one listener at
 * a time. The nested classes give the exception thrown on a missing game id and the mapping of SDK
 * errors to DGAdErrorCode.
 */
package com.ixnotia.admediation;

import android.app.Activity;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Unity Ads SDK takes one listener. The router is that listener: each event goes to the
 * listener added for its placement, and errors, which name no placement, to every added listener.
 */
public class UnityRouter {
    // the keys that VungleRewardedVideo also reads
    private static final String GAME_ID_KEY = "platform_app_id";
    private static final String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * One entry per placement id; put replaces whatever listener the id held before.
     */
    private static final Map<String, IUnityAdsExtendedListener> sListeners =
            new HashMap<String, IUnityAdsExtendedListener>();

    private static final IUnityAdsExtendedListener sRouter = new IUnityAdsExtendedListener() {
        @Override
        public void onUnityAdsClick(String placementId) {
            IUnityAdsExtendedListener listener = getListener(placementId);
            if (null != listener) {
                listener.onUnityAdsClick(placementId);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
                                                    UnityAds.PlacementState newState) {
            IUnityAdsExtendedListener listener = getListener(placementId);
            if (null != listener) {
                listener.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            IUnityAdsExtendedListener listener = getListener(placementId);
            if (null != listener) {
                listener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            IUnityAdsExtendedListener listener = getListener(placementId);
            if (null != listener) {
                listener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            IUnityAdsExtendedListener listener = getListener(placementId);
            if (null != listener) {
                listener.onUnityAdsFinish(placementId, finishState);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            // a copy, as a listener may remove itself
            for (IUnityAdsExtendedListener listener : new ArrayList<IUnityAdsExtendedListener>(sListeners.values())) {
                listener.onUnityAdsError(unityAdsError, message);
            }
        }
    };

    /**
     * Thrown only by initUnityAds in this class.
     */
    public static class UnityAdsException extends Exception {
        public UnityAdsException(String message) {
            super(message);
        }
    }

    public static class UnityAdsUtils {
        /**
         * INVALID_ARGUMENT maps to a configuration error and SHOW_ERROR to a playback error; every
         * other SDK error, and null, becomes INTERNAL_ERROR.
         */
        public static DGAdErrorCode getErrorCode(UnityAds.UnityAdsError unityAdsError) {
            if (UnityAds.UnityAdsError.INVALID_ARGUMENT == unityAdsError) {
                return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
            } else if (UnityAds.UnityAdsError.SHOW_ERROR == unityAdsError) {
                return DGAdErrorCode.VIDEO_PLAYBACK_ERROR;
            }
            return DGAdErrorCode.INTERNAL_ERROR;
        }
    }

    /**
     * The cast assumes the stored value is a String. A missing or empty id falls back to the
     * default: with extras {} and default "x" the result is "x".
     */
    public static String placementIdForExtras(Map<String, Object> serverExtras, String defaultPlacementId) {
        String placementId = (String) serverExtras.get(PLACEMENT_ID_KEY);
        return null == placementId || placementId.isEmpty() ? defaultPlacementId : placementId;
    }

    public static void addListener(String placementId, IUnityAdsExtendedListener listener) {
        sListeners.put(placementId, listener);
    }

    /**
     * Removes the entry for the id whichever listener it holds, so that placement's events are
     * dropped until another listener is added.
     */
    public static void removeListener(String placementId) {
        sListeners.remove(placementId);
    }

    public static IUnityAdsExtendedListener getListener(String placementId) {
        return sListeners.get(placementId);
    }

    /**
     * Initializes the SDK with the game id from the extras, the router as its listener.
     */
    public static void initUnityAds(Map<String, Object> serverExtras, Activity activity) throws UnityAdsException {
        // A missing or empty game id throws before the SDK is called, so this call then starts no
        // initialization.
        String gameId = (String) serverExtras.get(GAME_ID_KEY);
        if (null == gameId || gameId.isEmpty()) {
            throw new UnityAdsException("game id is missing or empty in serverExtras");
        }
        UnityAds.initialize(activity, gameId, sRouter);
    }
}
