/*
 * A plain stand-in for the Unity Ads 3.x SDK (no registry serves it): the calls this library
 * makes, plus fill(), by which a test or the example plays the ad network. A placement has an ad
 * only once fill() gives it one, with what its viewer will do; a shown ad is used up. Callbacks
 * come later on the main looper. Its state lasts as long as the app's process (the current
 * Application).
 */
package com.unity3d.ads;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.HashMap;
import java.util.Map;

public final class UnityAds {
    public enum PlacementState {
        // no state changes are reported
    }

    public enum FinishState {
        ERROR, SKIPPED, COMPLETED
    }

    public enum UnityAdsError {
        INVALID_ARGUMENT, SHOW_ERROR
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private record Ad(FinishState finishState, boolean clicked) {
    }

    private static final Map<String, Ad> sAds = new HashMap<>();
    private static Application sProcess;
    private static IUnityAdsExtendedListener sListener;
    private static boolean sInitialized;

    private UnityAds() {
    }

    /** A numeric game id initializes the SDK; any other is reported as INVALID_ARGUMENT. */
    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener) {
        process();
        sListener = listener;
        if (!gameId.matches("[0-9]+")) {
            sHandler.post(() -> listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "invalid game id " + gameId));
            return;
        }
        sInitialized = true;
        for (String placementId : sAds.keySet()) {
            sHandler.post(() -> listener.onUnityAdsReady(placementId));
        }
    }

    public static boolean isInitialized() {
        process();
        return sInitialized;
    }

    public static boolean isReady() {
        return isInitialized() && !sAds.isEmpty();
    }

    public static boolean isReady(String placementId) {
        return isInitialized() && sAds.containsKey(placementId);
    }

    public static void show(Activity activity, String placementId) {
        boolean ready = isReady(placementId);
        IUnityAdsExtendedListener listener = sListener;
        if (!ready) {
            sHandler.post(() -> listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready"));
            return;
        }
        Ad ad = sAds.remove(placementId);
        sHandler.post(() -> {
            listener.onUnityAdsStart(placementId);
            if (ad.clicked()) {
                listener.onUnityAdsClick(placementId);
            }
            listener.onUnityAdsFinish(placementId, ad.finishState());
        });
    }

    /** Gives the placement an ad whose viewer will click it or not, and finish it as finishState. */
    public static void fill(String placementId, FinishState finishState, boolean clicked) {
        process();
        sAds.put(placementId, new Ad(finishState, clicked));
        IUnityAdsExtendedListener listener = sListener;
        if (sInitialized) {
            sHandler.post(() -> listener.onUnityAdsReady(placementId));
        }
    }

    // a new Application is a new process, with an SDK that knows nothing yet
    private static void process() {
        Application current = ActivityThread.currentApplication();
        if (current != sProcess) {
            sProcess = current;
            sAds.clear();
            sListener = null;
            sInitialized = false;
        }
    }
}
