/*
 * Exercises DGAdCacheMgr with real Unity and Vungle custom events, presetting each placement's
 * load outcome with UnityAds.fill or Vungle.fill before the request comes. The manager's listener
 * builds every adapter, writes each requested platform into requested and asks accepts whether to
 * cache it. app records every event the adapters forward. Time moves only when a test idles the
 * main looper, so the timing assertions check exact millisecond edges: a step of 3099 ms and then
 * 1 ms shows what happens at 3100 ms.
 */
package com.ixnotia.admediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixnotia.admediation.type.DGAdCacheRule;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.FinishState;
import com.vungle.warren.Vungle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each platform's placement id is its name: "unity" and "unity2" are Unity placements. The
 * package is instrumented so that its wall clock (expiry) moves with the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixnotia.admediation")
public class DGAdCacheMgrTest {
    private static final String VUNGLE_FIRST = "[{\"platform\":\"vungle\",\"ecpm\":5.0},{\"platform\":\"unity\",\"ecpm\":3.2}]";
    private static final String UNITY_FIRST = "[{\"platform\":\"unity\",\"ecpm\":5.0},{\"platform\":\"vungle\",\"ecpm\":3.2}]";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One recorder shared by every adapter the manager builds, so its events mix all platforms.
     */
    private final RecordingListener app = new RecordingListener();
    /**
     * Grows by one on each adapterForPlatform call, so its length counts requests and its order
     * gives their sequence.
     */
    private final List<String> requested = new ArrayList<>();
    /**
     * Read at each shouldCache call, so a test may replace it before checking the cache.
     */
    private Predicate<String> accepts = platform -> true;

    private DGAdCacheMgr cacheMgr(String priorities, DGAdCacheRule rule) throws JSONException {
        DGAdCacheMgr mgr = new DGAdCacheMgr(new JSONArray(priorities), rule);
        mgr.setListener(new DGAdCacheMgr.DGAdCacheMgrListener() {
            @Override
            public DGAdAdapter adapterForPlatform(String platform) {
                requested.add(platform);
                // "unity" and "unity2" become Unity adapters with game id 1234567; any other name
                // becomes a Vungle adapter whose placement list holds only its own placement.
                if (platform.startsWith("unity")) {
                    return new DGAdAdapter(mgr, platform, new UnityRewardedVideo(), activity,
                            UnityRewardedVideoTest.extras("1234567", platform), app);
                }
                return new DGAdAdapter(mgr, platform, new VungleRewardedVideo(), activity,
                        VungleRewardedVideoTest.extras("app1", platform, platform), app);
            }

            @Override
            public boolean shouldCache(String platform) {
                return accepts.test(platform);
            }
        });
        return mgr;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstRuleMovesPastNoFillAndShowsTheCachedAd() throws JSONException {
        // Only unity is filled, so vungle, on top, fails with no fill inside the first 100 ms.
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        DGAdCacheMgr mgr = cacheMgr(VUNGLE_FIRST, DGAdCacheRule.First);
        mgr.checkCache();
        idleFor(100);
        assertEquals(List.of("vungle"), requested);
        assertEquals(List.of("failed:NETWORK_NO_FILL"), app.events);
        // the failed top is retried after 500 ms, and the next platform requested with it
        idleFor(499);
        assertEquals(List.of("vungle"), requested);
        idleFor(1);
        assertEquals(List.of("vungle", "vungle", "unity"), requested);
        assertTrue(mgr.hasCached());
        assertEquals("unity", mgr.topCache().getPlatformId());

        // the top keeps being requested while a lower platform is cached
        idleFor(3000);
        // 3000 ms later the last request has gone to vungle again, yet the cached unity ad keeps
        // its place.
        assertEquals("vungle", requested.get(requested.size() - 1));
        assertEquals("unity", mgr.topCache().getPlatformId());

        DGAdAdapter adapter = mgr.popCache(false);
        assertEquals("unity", adapter.getPlatformId());
        assertFalse(mgr.hasCached());
        app.events.clear();
        adapter.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first three events are asserted.
        assertEquals(List.of("started", "completed", "closed"), app.events.subList(0, 3));
    }

    @Test
    public void timeoutMovesOnAndALateTopLoadGoesFirst() throws JSONException {
        // Only vungle is filled; unity never answers, so its request runs until the 3100 ms mark.
        Vungle.fill("vungle", true, false, null);
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST, DGAdCacheRule.First);
        mgr.checkCache();
        idleFor(3099);
        assertEquals(List.of("unity"), requested);
        idleFor(1);
        assertEquals(List.of("unity", "vungle"), requested);
        assertEquals("vungle", mgr.topCache().getPlatformId());

        // Unity's open request now loads; though it arrives after vungle's, unity pops first as it
        // stands higher in UNITY_FIRST.
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        idleFor(1000);
        assertEquals("unity", mgr.popCache(false).getPlatformId());
        assertEquals("vungle", mgr.popCache(false).getPlatformId());
    }

    @Test
    public void allRuleRequestsEveryAcceptedPlatformAtOnce() throws JSONException {
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        Vungle.fill("vungle", true, false, null);
        // unity2 is listed last but refused, so it is never requested.
        accepts = platform -> !platform.equals("unity2");
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST.replace("]", ",{\"platform\":\"unity2\",\"ecpm\":1.0}]"),
                DGAdCacheRule.All);
        mgr.checkCache();
        // Asserted before any idling: under All the requests go out within checkCache itself, in
        // priority order.
        assertEquals(List.of("unity", "vungle"), requested);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unity", mgr.popCache(false).getPlatformId());
        assertEquals("vungle", mgr.popCache(false).getPlatformId());
    }

    @Test
    public void maxConReqsRunsThatManyRequestsAtOnce() throws JSONException {
        // a top with zero eCPM is not retried: after its failure the next two go out together
        DGAdCacheMgr mgr = cacheMgr("[{\"platform\":\"vungle\",\"ecpm\":0},{\"platform\":\"unity\",\"ecpm\":3.2},"
                + "{\"platform\":\"unity2\",\"ecpm\":1.0}]", DGAdCacheRule.First);
        // Up to two requests may run at once.
        mgr.setMaxConReqs(2);
        mgr.checkCache();
        idleFor(1000);
        // Nothing is filled, so after vungle fails the list holds exactly these three.
        assertEquals(List.of("vungle", "unity", "unity2"), requested);
    }

    @Test
    public void popCacheRefillsUnlessBlocked() throws JSONException {
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST, DGAdCacheRule.First);
        mgr.checkCache();
        idleFor(100);
        assertEquals("unity", mgr.popCache(false).getPlatformId());
        // The pop without blocking starts a new request for unity within 200 ms.
        idleFor(200);
        assertEquals(List.of("unity", "unity"), requested);

        // blocked twice, it needs two removals before it is requested again
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        idleFor(100);
        // popCache(true) counts as one block on unity, and addBlock adds the second.
        assertEquals("unity", mgr.popCache(true).getPlatformId());
        mgr.addBlock("unity");
        idleFor(1000);
        mgr.removeBlock("unity");
        idleFor(1000);
        // One removal is not enough: after 1000 ms no new request has gone out.
        assertEquals(2, requested.size());
        mgr.removeBlock("unity");
        idleFor(100);
        // The second removal lets the request out within 100 ms.
        assertEquals(3, requested.size());
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        idleFor(100);
        assertTrue(mgr.hasCached());
    }

    @Test
    public void expiredAdsAreDroppedAndRefilled() throws JSONException {
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST, DGAdCacheRule.First);
        // An ad loaded within the first 100 ms goes stale 30 s later, between the checks at 29100
        // ms and 30100 ms.
        mgr.setExpiredSecs(30);
        mgr.checkCache();
        idleFor(100);
        // Kept so the test can show it after it has been dropped.
        DGAdAdapter cached = mgr.topCache();
        idleFor(29000);
        assertTrue(mgr.hasCached());
        idleFor(1000);
        assertFalse(mgr.hasCached());
        // Dropping the ad also cleared the router's listener for its placement.
        assertNull(UnityRouter.getListener("unity"));
        idleFor(100);
        assertEquals(List.of("unity", "unity"), requested);
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        idleFor(100);
        assertTrue(mgr.hasCached());

        // Expires the current top by hand; the manager drops it and requests again within 100 ms.
        mgr.onCacheExpired(mgr.topCache());
        assertFalse(mgr.hasCached());
        idleFor(100);
        assertEquals(3, requested.size());
        // the expired adapter was invalidated: it shows nothing and reports nothing
        int events = app.events.size();
        cached.show();
        idleFor(100);
        assertEquals(events, app.events.size());
    }

    @Test
    public void destroyStopsEveryTimerAndAdapter() throws JSONException {
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST, DGAdCacheRule.First);
        mgr.checkCache();
        idleFor(100);
        // Destroyed while the unity request is still open, before either platform is filled.
        mgr.destroy();
        UnityAds.fill("unity", FinishState.COMPLETED, false);
        Vungle.fill("vungle", true, false, null);
        // 70 s spans every retry, timeout and poll delay used in the other tests, yet nothing is
        // requested, cached or reported.
        idleFor(70000);
        assertEquals(List.of("unity"), requested);
        assertFalse(mgr.hasCached());
        assertEquals(List.of(), app.events);
    }

    @Test
    public void destroyCancelsThePendingNextPoll() throws JSONException {
        // vungle fails at 3100 ms and is retried at 3600 ms; the next poll then waits on unity
        DGAdCacheMgr mgr = cacheMgr(UNITY_FIRST, DGAdCacheRule.First);
        mgr.checkCache();
        // Idles 50 ms past that retry, while the poll is still pending.
        idleFor(3650);
        assertEquals(List.of("unity", "vungle"), requested);
        mgr.destroy();
        idleFor(1000);
        // No request follows the destroy, so the pending poll was cancelled.
        assertEquals(List.of("unity", "vungle"), requested);
    }
}
