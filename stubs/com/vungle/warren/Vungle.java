/*
 * A plain stand-in for the Vungle 5.x SDK (no registry serves it): the calls this library makes,
 * getConsentStatus() to read what it set, and fill(), by which a test or the example plays the ad
 * network. A placement loads only once fill() gives it an ad, with what its viewer will do; a
 * played ad is used up. Callbacks come later on the main looper. Its state lasts as long as the
 * app's process (the current Application).
 */
package com.vungle.warren;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Vungle {
    public enum Consent {
        OPTED_IN, OPTED_OUT
    }

    private record Ad(boolean completed, boolean clicked, Throwable playError) {
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sPlacements = new HashSet<>();
    private static final Map<String, Ad> sAds = new HashMap<>();
    private static final Set<String> sLoaded = new HashSet<>();
    private static Application sProcess;
    private static boolean sInitialized;
    private static Consent sConsent;

    private Vungle() {
    }

    public static void init(Collection<String> placements, String appId, Context context, InitCallback callback) {
        process();
        sPlacements.addAll(placements);
        sHandler.post(() -> {
            if (appId.isEmpty()) {
                callback.onError(new IllegalArgumentException("empty app id"));
            } else {
                sInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        process();
        return sInitialized;
    }

    public static void updateConsentStatus(Consent consent) {
        process();
        sConsent = consent;
    }

    public static Consent getConsentStatus() {
        process();
        return sConsent;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        boolean fills = isInitialized() && sPlacements.contains(placementId) && sAds.containsKey(placementId);
        sHandler.post(() -> {
            if (fills) {
                sLoaded.add(placementId);
                callback.onAdLoad(placementId);
            } else {
                callback.onError(placementId, new RuntimeException("no fill"));
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        process();
        return sLoaded.contains(placementId);
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        Ad ad = canPlayAd(placementId) ? sAds.remove(placementId) : null;
        sLoaded.remove(placementId);
        sHandler.post(() -> {
            if (null == ad || null != ad.playError()) {
                callback.onError(placementId, null == ad ? new IllegalStateException("not loaded") : ad.playError());
            } else {
                callback.onAdStart(placementId);
                callback.onAdEnd(placementId, ad.completed(), ad.clicked());
            }
        });
    }

    /** Gives the placement an ad whose viewer will finish it or not and click it or not, or fail to play it. */
    public static void fill(String placementId, boolean completed, boolean clicked, Throwable playError) {
        process();
        sAds.put(placementId, new Ad(completed, clicked, playError));
    }

    // a new Application is a new process, with an SDK that knows nothing yet
    private static void process() {
        Application current = ActivityThread.currentApplication();
        if (current != sProcess) {
            sProcess = current;
            sPlacements.clear();
            sAds.clear();
            sLoaded.clear();
            sInitialized = false;
            sConsent = null;
        }
    }
}
