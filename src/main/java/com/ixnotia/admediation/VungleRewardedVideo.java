/*
 * Adapts the Vungle SDK to the mediation layer's rewarded-video custom event. loadRewardedVideo
 * checks the context and the ids in the server extras, then either initialises the SDK and loads
 * from its success callback or loads straight away if it is already initialised. Load and play
 * callbacks from the SDK are filtered to this instance's placement id and re-posted to the main
 * thread, where they reach the stored listener if it is still set. show plays the ad only when
 * isReady confirms the SDK can play it. onInvalidate clears the listener, so any posted callbacks
 * that run afterwards do nothing.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.Map;

/**
 * Custom event class for rewarded video ads from Vungle.
 *
 * The following parameters are required:
 *  <ul>
 *      <li>APP_ID_KEY ( String per Vungle's assigned App ID )</li>
 *      <li>PLACEMENT_ID_KEY ( String specific to the ad unit loaded )</li>
 *      <li>PLACEMENT_IDS_KEY ( String sync'd with the PLACEMENT_ID_KEY )</li>
 *  </ul>
 */
public class VungleRewardedVideo extends DGAdRewardedVideoCustomEvent {

    /**
     * Filled by validateIdsInServerExtras during a load, so they keep their values even when
     * validation fails part way.
     */
    private String mAppId;
    private String mPlacementId;
    private String[] mPlacementIds;
    private DGAdRewardedVideoCustomEventListener mListener = null;
    /**
     * Bound to the main looper, so every listener call that passes through it runs on the main
     * thread whatever thread the SDK callback used.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public final static String APP_ID_KEY = "platform_app_id";
    public final static String PLACEMENT_ID_KEY = "platform_placement_id";
    public final static String PLACEMENT_IDS_KEY = "platform_placement_ids";

    @Override
    public void loadRewardedVideo(Context context,
                                  DGAdRewardedVideoCustomEventListener listener,
                                  Map<String, Object> serverExtras) {

        /*
         * Store the listener to later report whether a Vungle rewarded video failed or
         * succeeded.
         */
        mListener = listener;

        /*
         * Ensure a context is available.
         */
        if (context == null) {
            if (mListener != null) {
                mListener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        /*
         * Ensure App ID, Placement ID and Placement IDs are not empty.
         * Additionally ensure the provided Placement IDs contain the Placement ID for this
         * particular Ad Unit.
         */
        if (!validateIdsInServerExtras(serverExtras)) {
            if (mListener != null) {
                mListener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        /*
         * Initialize the Vungle SDK if necessary. If it has already been initialized, let's attempt
         * to load another rewarded video.
         */
        if (!Vungle.isInitialized()) {
            // Initialisation is given every configured placement id and the application context,
            // and the load for this placement is started only from onSuccess.
            Vungle.init(Arrays.asList(mPlacementIds), mAppId, context.getApplicationContext(), new InitCallback() {

                @Override
                public void onSuccess() {
                    DGAdLog.d("SDK is initialized successfully.");
                    // When the GDPR check applies, consent is set to opted out before the first
                    // load is requested.
                    if (DGAdUtils.fallUnderGDPR()) {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT);
                    }
                    // Starting the load here, and not right after init returns, makes sure the
                    // load only happens once the SDK has reported success.
                    Vungle.loadAd(mPlacementId, newLoadAdEventListener());
                }

                @Override
                public void onError(Throwable throwable) {
                    DGAdLog.w("Initialization is failed.");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                            }
                        }
                    });
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    // Nothing to do
                }
            });

        } else {
            // An already initialised SDK loads directly, so a second load for the same object
            // skips initialisation.
            Vungle.loadAd(mPlacementId, newLoadAdEventListener());
        }
    }

    /**
     * Each call builds a new callback that reads mPlacementId when the SDK fires, not when the
     * callback was created.
     */
    private final LoadAdCallback newLoadAdEventListener() {
        return new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementId) {
                // The comparison ignores events for other placements, which the SDK can deliver
                // because several placements share one initialisation.
                if (mPlacementId.equals(placementId)) {
                    DGAdLog.d("interstitial ad successfully loaded - Placement ID: " + placementId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onRewardedVideoLoadSuccess();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String placementId, Throwable throwable) {
                if (mPlacementId.equals(placementId)) {
                    if (throwable != null) {
                        DGAdLog.d("interstitial ad load error %s - Placement ID: %s", throwable.getMessage(), placementId);
                    } else {
                        DGAdLog.d("interstitial ad load unknown error - Placement ID: %s", placementId);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                // Every load error for this placement, whatever the throwable, is
                                // reported as no fill.
                                mListener.onRewardedVideoLoadFailure(DGAdErrorCode.NETWORK_NO_FILL);
                            }
                        }
                    });
                }
            }
        };
    }

    private final PlayAdCallback newVunglePlayAdEventListener() {
        return new PlayAdCallback() {

            @Override
            public void onAdStart(String placementId) {
                if (mPlacementId.equals(placementId)) {
                    DGAdLog.d("onAdStart - Placement ID: " + placementId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mListener != null) {
                                mListener.onRewardedVideoStarted();
                            }
                        }
                    });

                }
            }

            @Override
            public void onAdEnd(String placementId, final boolean completed, final boolean isCTAClicked) {
                // The listener sees completed first, then clicked, then closed. For example, a
                // finished view with the call-to-action tapped gives all three, and an early exit
                // gives only closed.
                if (mPlacementId.equals(placementId)) {
                    DGAdLog.d("onAdEnd - Placement ID: " + placementId + ", completed: " + completed + ", isCTAClicked: " + isCTAClicked);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mListener != null) {
                                if(completed) {
                                    mListener.onRewardedVideoCompleted();
                                }
                                if(isCTAClicked) {
                                    mListener.onRewardedVideoClicked();
                                }
                                mListener.onRewardedVideoClosed();
                            }
                        }
                    });

                }
            }

            @Override
            public void onError(String placementId, Throwable throwable) {
                if (mPlacementId.equals(placementId)) {
                    // The throwable is dereferenced for the log message, so this path expects the
                    // SDK to pass a non-null one.
                    DGAdLog.d("PlayAdCallback onError - Placement ID: " + placementId + ", reason: " + throwable.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mListener != null) {
                                mListener.onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean isReady() {
        // The null check covers calls made before any load has set the placement id.
        return mPlacementId != null && Vungle.canPlayAd(mPlacementId);
    }

    @Override
    public void show() {
        if(isReady()) {
            // A fresh AdConfig with its defaults and a fresh play callback are used for each show.
            Vungle.playAd(mPlacementId, new AdConfig(), newVunglePlayAdEventListener());
        } else {
            DGAdLog.e("mRewardedVideo is not Ready!");
            if(mListener != null) {
                mListener.onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Only the listener is cleared, so the ids stay set and isReady can still return true
        // afterwards.
        mListener = null;
    }

    /*
     * Ensures the necessary data used to load a rewarded video exists. If the data is invalid,
     * this method logs the problem and returns false.
     */
    private boolean validateIdsInServerExtras(final Map<String, Object> serverExtras) {
        boolean isAllDataValid = true;

        // Each value is cast to String, so the extras must hold strings under these keys.
        if (serverExtras.containsKey(APP_ID_KEY)) {
            mAppId = (String) serverExtras.get(APP_ID_KEY);
            // A missing key and an empty value both fail, and validation goes on so every problem
            // is logged in one pass.
            if (mAppId.isEmpty()) {
                DGAdLog.w("App ID is empty.");
                isAllDataValid = false;
            }
        } else {
            DGAdLog.w("AppID is not in serverExtras.");
            isAllDataValid = false;
        }

        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            mPlacementId = (String) serverExtras.get(PLACEMENT_ID_KEY);
            if (mPlacementId.isEmpty()) {
                DGAdLog.w("Placement ID for this Ad Unit is empty.");
                isAllDataValid = false;
            }
        } else {
            DGAdLog.w("Placement ID for this Ad Unit is not in serverExtras.");
            isAllDataValid = false;
        }

        if (serverExtras.containsKey(PLACEMENT_IDS_KEY)) {
            String stringArrayOfPlacementIds = (String) serverExtras.get(PLACEMENT_IDS_KEY);
            // Spaces are removed before splitting, and a limit of 0 drops trailing empty entries.
            // For example, "a, b," becomes "a,b," and then the two ids a and b, while "," alone
            // gives an empty array and fails the check below.
            stringArrayOfPlacementIds = stringArrayOfPlacementIds.replace(" ", "");
            mPlacementIds = stringArrayOfPlacementIds.split(",", 0);
            if (mPlacementIds.length == 0) {
                DGAdLog.w("Placement IDs are empty.");
                isAllDataValid = false;
            }
        } else {
            DGAdLog.w("Placement IDs for this Ad Unit is not in serverExtras.");
            isAllDataValid = false;
        }

        /*
         * If there are no other data validation problems, ensure the relevant Placement IDs exist.
         */
        if (isAllDataValid) {
            boolean foundInList = false;
            final int placementIdsLength = mPlacementIds.length;
            for (int x = 0; x < placementIdsLength; x++) {
                // The match is exact and case sensitive. For example, with the ids a and b, the
                // placement b passes and B fails.
                if (mPlacementIds[x].equals(mPlacementId)) {
                    foundInList = true;
                }
            }

            if (!foundInList) {
                DGAdLog.w("Placement IDs for this Ad Unit is not in the array of Placement IDs");
                isAllDataValid = false;
            }
        }

        return isAllDataValid;
    }

}
