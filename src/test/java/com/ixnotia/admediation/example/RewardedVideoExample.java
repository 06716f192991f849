/*
 * Drives the mediation library end to end under Robolectric with the stub ad networks. It fills
 * only Unity's placement and builds a cache manager from a JSON list of two platforms and their
 * eCPM. The manager's listener builds an adapter for each platform it asks for. After checkCache
 * the main looper runs so the stubs' posted callbacks reach the Printer listeners. Then one
 * adapter is popped and shown, the looper runs again for playback, and the manager is destroyed.
 */
package com.ixnotia.admediation.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixnotia.admediation.DGAdAdapter;
import com.ixnotia.admediation.DGAdCacheMgr;
import com.ixnotia.admediation.UnityRewardedVideo;
import com.ixnotia.admediation.VungleRewardedVideo;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a game that uses the library, under Robolectric, and prints each step. It asserts
 * nothing; its name keeps it out of the test run. Run it: mvn -B test -Dtest=RewardedVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {

    /** The game's listener: it prints what happens to one platform's ad. */
    static class Printer implements DGAdRewardedVideoCustomEventListener {
        /**
         * Prefixes every printed line so the two platforms' events can be told apart in the
         * output.
         */
        private final String mPlatform;

        Printer(String platform) {
            mPlatform = platform;
        }

        private void print(String event) {
            System.out.println(mPlatform + ": " + event);
        }

        public void onRewardedVideoLoadSuccess() { print("cached"); }
        public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) { print("load failed, " + errorCode); }
        public void onRewardedVideoStarted() { print("started"); }
        public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) { print("playback error, " + errorCode); }
        public void onRewardedVideoClicked() { print("clicked"); }
        public void onRewardedVideoCompleted() { print("completed: reward the player"); }
        public void onRewardedVideoClosed() { print("closed"); }
    }

    @Test
    public void run() throws JSONException {
        // setup() takes the activity through its creation lifecycle, so the adapters get a live
        // Activity.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the ad networks: only Unity's placement has an ad, which the viewer watches to the end
        UnityAds.fill("rewardedVideo", UnityAds.FinishState.COMPLETED, false);

        // Nothing calls Vungle.fill, so the Vungle stub's loadAd reports "no fill" for its
        // placement, though its eCPM is listed higher.
        final DGAdCacheMgr cacheMgr = new DGAdCacheMgr(new JSONArray(
                "[{\"platform\":\"vungle\",\"ecpm\":5.0},{\"platform\":\"unity\",\"ecpm\":3.2}]"));
        cacheMgr.setListener(new DGAdCacheMgr.DGAdCacheMgrListener() {
            @Override
            public DGAdAdapter adapterForPlatform(String platform) {
                System.out.println("requested " + platform);
                Map<String, Object> extras = new HashMap<>();
                // Each platform gets its own extras and its own Printer; any platform other than
                // vungle falls through to the Unity adapter.
                if ("vungle".equals(platform)) {
                    extras.put(VungleRewardedVideo.APP_ID_KEY, "example-app");
                    extras.put(VungleRewardedVideo.PLACEMENT_ID_KEY, "REWARDED-1");
                    extras.put(VungleRewardedVideo.PLACEMENT_IDS_KEY, "REWARDED-1");
                    return new DGAdAdapter(cacheMgr, platform, new VungleRewardedVideo(), activity, extras, new Printer(platform));
                }
                extras.put("platform_app_id", "1234567");
                extras.put("platform_placement_id", "rewardedVideo");
                return new DGAdAdapter(cacheMgr, platform, new UnityRewardedVideo(), activity, extras, new Printer(platform));
            }

            @Override
            public boolean shouldCache(String platform) {
                // Allows caching for every platform the manager asks about.
                return true;
            }
        });

        cacheMgr.checkCache();
        // The stubs deliver their callbacks by posting to the main looper, so nothing reaches the
        // listeners until the looper runs here; advancing the clock one second also runs anything
        // posted with a delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DGAdAdapter adapter = cacheMgr.popCache(false);
        System.out.println("popped " + adapter.getPlatformId());
        adapter.show();
        // On the stubs, show() posts the start, click and finish callbacks; idle() runs them so
        // the Printer reports playback before destroy().
        shadowOf(Looper.getMainLooper()).idle();
        cacheMgr.destroy();
    }
}
