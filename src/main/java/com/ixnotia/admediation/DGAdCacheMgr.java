/*
 * Keeps a priority-ordered pool of loaded ad adapters, one per ad platform, and asks a listener
 * for adapters to load. Platforms come from the JSON priority array, and the listener also decides
 * which platforms may be cached. Under the First rule it aims at the highest-priority eligible
 * platform; on a 3-second timeout or a failure it steps through the list with cacheNext, and it
 * can run several requests at once. Under other rules it requests every eligible platform
 * together. Adapters report back through onCacheLoaded, onCacheFailed and onCacheExpired, and
 * destroy cancels every pending timer.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdTimer;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheRule;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DGAdCacheMgr {
    // first timeout check
    private static final long TIMEOUT_MILLIS = 3000;

    // the death check timeout
    private static final long DEATH_TIMEOUT_MILLIS = 60000;

    // when the failed happen, waiting a periods to request
    private static final long RETRY_MILLIS = 500;

    // the failed count for requesting
    private static final int NETWORK_TICKS = 2;
    /**
     * Counts failures since the last network check; on every NETWORK_TICKS-th failure it resets to
     * 0 and mRetryMillis is chosen again.
     */
    private int mFailedTicks = 0;

    private static final long RETRY_MILLIS_NO_NETWORK = 3000;
    /**
     * Delay before a failed platform reaches handleCacheFailed: 500 ms while the network is up,
     * 3000 ms without it, re-chosen only on every second failure.
     */
    private long mRetryMillis = RETRY_MILLIS;
    // max concurrent requests
    private int mMaxConReqs = 1;

    /**
     * The single pending delayed cacheNext retry; it is cancelled before a new one is posted and
     * in destroy, so at most one is outstanding.
     */
    private Runnable mRunNextReq = null;

    /**
     * adapterForPlatform supplies a fresh adapter to load (a null result is logged and the request
     * skipped); shouldCache filters platforms wherever the priority list is scanned.
     */
    public interface DGAdCacheMgrListener {

        DGAdAdapter adapterForPlatform(String platform);
        boolean shouldCache(String platform);
    }

    /**
     * Array of objects with a "platform" key; array index is priority rank, 0 being highest. It
     * must be non-null because its length is read directly.
     */
    private JSONArray mPriorities = null;
    private DGAdCacheRule mCacheRule = DGAdCacheRule.First;
    /**
     * Search cursor used by cacheNext; it wraps to 0 after the last entry.
     */
    private int mIndex = 0;
    /**
     * Lifetime of a loaded ad in seconds; 0 or less disables expiry tracking and checks.
     */
    private int mExpiredSecs = 0;
    /**
     * Lets checkExpired scan at most once per second.
     */
    private long mLastTimeCheck = 0;
    private ArrayList<DGAdAdapter>  mCached = new ArrayList<DGAdAdapter>();
    private ArrayList<DGAdAdapter>  mRequests = new ArrayList<DGAdAdapter>();
    /**
     * May hold duplicates, and removeBlock drops one occurrence per call, so a platform blocked
     * twice needs two removals.
     */
    private ArrayList<String>     mBlocks = new ArrayList<String>();
    /**
     * mNextTimers carry the platform string as user info (3 s timeouts); mDeathTimers carry the
     * adapter itself (60 s timeouts).
     */
    private ArrayList<DGAdTimer>  mNextTimers = new ArrayList<DGAdTimer>();
    private ArrayList<DGAdTimer>  mDeathTimers = new ArrayList<DGAdTimer>();
    /**
     * Absolute expiry time in milliseconds per platform id, written when a load succeeds.
     */
    private Map<String, Long>     mExpires = new HashMap<String, Long>();
    /**
     * At most one pending failure retry per platform id.
     */
    private Map<String, DGAdTimer> mFailedTimers = new HashMap<String, DGAdTimer>();
    private DGAdCacheMgrListener  mListener = null;

    public int getExpiredSecs() {
        return mExpiredSecs;
    }

    public void setExpiredSecs(int expiredSecs) {
        mExpiredSecs = expiredSecs;
    }

    public DGAdCacheRule getCacheRule() {
        return mCacheRule;
    }

    public DGAdCacheMgrListener getListener() {
        return mListener;
    }

    public void setListener(DGAdCacheMgrListener listener) {
        this.mListener = listener;
    }

    public DGAdCacheMgr(JSONArray priorities) {
        this(priorities, DGAdCacheRule.First);
    }

    public DGAdCacheMgr(JSONArray priorities, DGAdCacheRule rule) {
        mPriorities = priorities;
        mCacheRule = rule;
    }

    public int getMaxConReqs() {
        return mMaxConReqs;
    }

    public void setMaxConReqs(int max) {
        // Non-positive values clamp to 1, so at least one request is always allowed.
        mMaxConReqs = max <= 0 ? 1 : max;
    }

    public boolean isConReqsEnabled() {
        // Concurrent requests apply only under the First rule, and only when more than one is
        // allowed.
        return DGAdCacheRule.First == mCacheRule && mMaxConReqs > 1;
    }

    /**
     * Cancels all timers and the pending retry and invalidates every cached and requesting
     * adapter; the lists themselves are not cleared.
     */
    public void destroy() {
        if (!mNextTimers.isEmpty()){
            for (DGAdTimer timer:mNextTimers) {
                timer.invalidate();
            }
        }

        if (!mDeathTimers.isEmpty()) {
            for (DGAdTimer timer:mDeathTimers) {
                timer.invalidate();
            }
        }

        if (!mFailedTimers.isEmpty()) {
            Iterator<Map.Entry<String, DGAdTimer>> iter = mFailedTimers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DGAdTimer> entry = iter.next();
                DGAdTimer timer = entry.getValue();
                timer.invalidate();
            }
        }

        if (null != mRunNextReq) {
            DGAdUtils.cancelRunnable(mRunNextReq);
            mRunNextReq = null;
        }

        for (DGAdAdapter adapter:mCached) {
            adapter.invalidate();
        }

        for (DGAdAdapter adapter:mRequests) {
            adapter.invalidate();
        }
    }

    public boolean hasCached() {
        // Expired adapters are dropped first, so a stale ad is not reported as available.
        checkExpired();
        return !mCached.isEmpty();
    }

    /**
     * Null ids are rejected; the cache, request and block checks all compare ids
     * case-insensitively.
     */
    public boolean shouldCachePlatform(String id) {
        return null != id && !isOnCache(id) && !isOnRequest(id) && !isBlocked(id);
    }

    public void checkCache() {
        if (shouldCache()) {
            cache();
        }
    }

    /**
     * Peeks at the highest-priority adapter without removing it and without an expiry check.
     */
    public DGAdAdapter topCache() {
        DGAdAdapter adapter = null;
        if (!mCached.isEmpty()) {
            adapter = mCached.get(0);
        }
        return adapter;
    }

    /**
     * Hands out the highest-priority adapter; with addBlock its platform is not requested again
     * until removeBlock. A refill check runs 100 ms later on the UI thread.
     */
    public DGAdAdapter popCache(boolean addBlock) {
        DGAdAdapter adapter = null;
        if (!mCached.isEmpty()) {
            adapter = mCached.get(0);
            if (addBlock) {
                addBlock(adapter.getPlatformId());
            }

            mCached.remove(0);
            DGAdUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    checkCache();
                }
            }, 100);
        }
        return adapter;
    }

    public void addBlock(String platform) {
        if (null != platform) {
            if (mBlocks.contains(platform)){
                DGAdLog.e("already in block:%s", platform);
            }
            // Added even when already present, so duplicates accumulate.
            mBlocks.add(platform);
        } else {
            DGAdLog.e("can't add block: null");
        }
    }

    public void removeBlock(String platform) {
        if (null != platform){
            if (!mBlocks.contains(platform)){
                DGAdLog.e("can't remove block:%s", platform);
            }
            mBlocks.remove(platform);
            // Unblocking may immediately start a new request for the now-eligible platform.
            checkCache();
        } else {
            DGAdLog.e("can't remove block: null");
        }
    }

    public void onCacheLoaded(final DGAdAdapter adapter) {
        DGAdLog.v("onCacheLoaded:%s", adapter.getPlatformId());
        // A success that arrives after a failure cancels the pending retry, so handleCacheFailed
        // never runs for this platform.
        DGAdTimer timer = mFailedTimers.get(adapter.getPlatformId());
        if (null != timer) {
            timer.invalidate();
            mFailedTimers.remove(adapter.getPlatformId());
        }
        handleCacheLoaded(adapter);
    }

    public void onCacheFailed(final DGAdAdapter adapter, DGAdErrorCode err) {
        if (null != err)
            DGAdLog.e(err.toString());

        // Request bookkeeping and timers are cleared first, so the platform no longer counts as on
        // request.
        onCacheFinished(adapter);
        // Identity check: a failure reported by an adapter that is already in the pool triggers no
        // retry.
        if (!isOnCache(adapter)) {
            mFailedTicks++;
            // Example: the first failure sets the ticks to 1 and keeps the delay; the second
            // reaches 2, resets to 0 and re-reads network state.
            if (mFailedTicks >= NETWORK_TICKS) {
                mFailedTicks = 0;

                mRetryMillis = DGAdUtils.isNetworkAvailable() ? RETRY_MILLIS : RETRY_MILLIS_NO_NETWORK;
            }

            DGAdTimer timer = mFailedTimers.get(adapter.getPlatformId());
            // If a retry is already pending for this platform, the new failure is absorbed rather
            // than scheduling a second one.
            if (null == timer) {
                DGAdTimer retryTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // Removed before handling so that a later failure of the same platform can
                        // schedule its own retry.
                        mFailedTimers.remove(adapter.getPlatformId());
                        if (!isOnCache(adapter)) {
                            handleCacheFailed(adapter);
                            adapter.invalidate();
                        }
                    }
                }, mRetryMillis);

                mFailedTimers.put(adapter.getPlatformId(), retryTimer);
                retryTimer.scheduleNow();
            }
        }
    }

    public void onCacheExpired(final DGAdAdapter adapter) {
        DGAdLog.v("onCacheExpired:%s", adapter.getPlatformId());
        // Runs on the UI thread; removal is by identity and invalidates the adapter, and a refill
        // is attempted only once the pool is empty.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                removeCache(adapter);
                if (!hasCached()) {
                    checkCache();
                }
            }
        });
    }

    /**
     * Inserts the adapter by rank, clears its request timers and records expiry; with mExpiredSecs
     * = 30 the entry is now + 30000 ms.
     */
    void handleCacheLoaded(DGAdAdapter adapter) {
        pushCache(adapter);
        onCacheFinished(adapter);
        if (mExpiredSecs > 0) {
            long mils = System.currentTimeMillis() + mExpiredSecs * 1000;
            mExpires.put(adapter.getPlatformId(), mils);
        }
    }

    void handleCacheFailed(DGAdAdapter adapter) {
        // Under First, the top platform is retried when it is the one that failed and its eCPM is
        // nonzero. The code then moves on down the list if nothing is cached and either no request
        // is in flight or only the top one is.
        if (DGAdCacheRule.First == mCacheRule) {
            String platform = getPlatformIdFromIndex(0);
            if (adapter.getPlatformId().equalsIgnoreCase(platform)
                    && !isZeroEcpm(platform)) {
                cachePlatform(platform);
            }
            if (!hasCached() && (mRequests.isEmpty() || isOnlyTopRequest())) {
                cacheNext();
            }
        } else {
            checkCache();
        }
    }

    /**
     * Scans only when expiry is enabled, a second has passed and both the expiry map and the pool
     * are non-empty; an emptied pool triggers a refill check.
     */
    void checkExpired() {
        if (mExpiredSecs > 0) {
            long now = System.currentTimeMillis();
            if (now - mLastTimeCheck >= 1000) {
                mLastTimeCheck = now;

                if (mExpires.size() > 0 && mCached.size() > 0){
                    Iterator<Map.Entry<String, Long>> iter = mExpires.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Long> entry = iter.next();
                        long mils = entry.getValue().longValue();
                        if (mils <= now) {
                            // Removes the first cached adapter whose id matches case-insensitively
                            // and invalidates it; the iterator removes the map entry safely during
                            // iteration.
                            removeCache(entry.getKey());
                            iter.remove();
                        }
                    }

                    if (mCached.size() == 0) {
                        checkCache();
                    }
                }
            }
        }
    }

    void removeCache(final String platform) {
        for (int i = 0; i < mCached.size(); ++i) {
            DGAdAdapter adapter = mCached.get(i);
            if (platform.equalsIgnoreCase(adapter.getPlatformId())) {
                adapter.invalidate();
                mCached.remove(i);
                break;
            }
        }
    }

    void removeCache(final DGAdAdapter adapter) {
        for (int i = 0; i < mCached.size(); ++i) {
            if (mCached.get(i) == adapter) {
                adapter.invalidate();
                mCached.remove(i);
                break;
            }
        }
    }

    /**
     * Under First, true whenever the top eligible platform has nonzero eCPM and is not cached,
     * requested or blocked, even if other ads are cached. Otherwise true only when the pool is
     * empty and nothing is in flight.
     */
    boolean shouldCache() {
        if (DGAdCacheRule.First == mCacheRule) {
            String platform = getPlatformIdFromIndex(0);
            if (!isZeroEcpm(platform) && shouldCachePlatform(platform)) {
                return true;
            }
        }
        return !hasCached() && mRequests.isEmpty();
    }

    /**
     * True only under First when the single in-flight request belongs to the top eligible
     * platform.
     */
    boolean isOnlyTopRequest() {
        boolean ret = false;
        if (DGAdCacheRule.First == mCacheRule && 1 == mRequests.size()) {
            DGAdAdapter adapter = mRequests.get(0);
            String platform = getPlatformIdFromIndex(0);
            ret = adapter.getPlatformId().equalsIgnoreCase(platform);
        }
        return ret;
    }

    boolean isBlocked(String platform) {
        boolean ret = false;
        for (String id:mBlocks) {
            if (id.equalsIgnoreCase(platform)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Calls checkExpired first, so a lookup can remove expired adapters and start a refill as a
     * side effect; the identity overload below does not.
     */
    boolean isOnCache(final String platform) {
        checkExpired();
        boolean ret = false;
        for (DGAdAdapter adapter:mCached) {
            if (adapter.getPlatformId().equalsIgnoreCase(platform)) {
                ret = true;
                break;
            }
        }
        return  ret;
    }

    boolean isOnCache(final DGAdAdapter adapter) {
        boolean ret = false;
        for (DGAdAdapter ada:mCached) {
            if (ada == adapter) {
                ret = true;
                break;
            }
        }
        return  ret;
    }

    boolean isOnRequest(final String platform) {
        boolean ret = false;
        for (DGAdAdapter adapter:mRequests) {
            if (adapter.getPlatformId().equalsIgnoreCase(platform)) {
                ret = true;
                break;
            }
        }
        return  ret;
    }
    void removeTimer(DGAdTimer timer) {
        timer.invalidate();
        mNextTimers.remove(timer);
    }

    void removeDeathTimer(DGAdTimer timer) {
        timer.invalidate();
        mDeathTimers.remove(timer);
    }

    /**
     * The request is delayed 100 ms; cachePlatform re-checks eligibility because state may change
     * in between.
     */
    void cacheTop() {
        final String platform = getPlatformIdFromIndex(0);
        if (shouldCachePlatform(platform)) {
            DGAdUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    cachePlatform(platform);
                }
            }, 100);
        }
    }
    /**
     * Non-First rules request every listed platform the listener accepts; cachePlatform skips ones
     * already cached, requested or blocked, and a malformed entry is logged without stopping the
     * loop.
     */
    void cache() {
        if (DGAdCacheRule.First == mCacheRule) {
            cacheTop();
        } else {
            String platform;
            for (int i = 0; i< mPriorities.length(); ++i) {
                try {
                    platform = mPriorities.getJSONObject(i)
                            .getString("platform");
                    if (null != platform && null != mListener && mListener.shouldCache(platform)) {
                        cachePlatform(platform);
                    }
                } catch (JSONException e) {
                    DGAdLog.e(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Example with 3 priorities: mIndex 2 becomes 0 and mIndex 0 becomes 1. The platform found may
     * lie further on, because filtered entries are skipped. If it is ineligible, the search steps
     * again every 100 ms until one qualifies or destroy cancels it.
     */
    void cacheNext() {
        mIndex = mIndex + 1 < mPriorities.length() ? (mIndex + 1) : 0;
        final String platform = getPlatformIdFromIndex(mIndex);
        if (shouldCachePlatform(platform)) {
            cachePlatform(platform);
            if (isConReqsEnabled()) {
                checkConReqs();
            }
        } else {
            if (null != mRunNextReq) {
                DGAdUtils.cancelRunnable(mRunNextReq);
            }
            mRunNextReq = new Runnable() {
                @Override
                public void run() {
                    mRunNextReq = null;
                    cacheNext();
                }
            };
            DGAdUtils.runOnUIThread(mRunNextReq, 100);
        }
    }

    /**
     * The cap is the smaller of mMaxConReqs and the list length. Example: max 3, 5 platforms, 1 in
     * flight: another cacheNext is posted after 50 ms, and it can chain here again until 3
     * requests run.
     */
    void checkConReqs() {
        if (!hasCached()) {
            int max = mMaxConReqs < mPriorities.length() ? mMaxConReqs : mPriorities.length();
            if (mRequests.size() < max) {
                DGAdUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheNext();
                    }
                }, 50);
            }
        }
    }

    /**
     * Inserts before the first cached adapter with a strictly larger rank, so equal ranks keep
     * arrival order. Example: cached ranks [0, 2] plus a new rank 1 gives [0, 1, 2].
     */
    void pushCache(DGAdAdapter adapter) {
        int pos0 = DGAdConfig.priorityOfPlatform(mPriorities, adapter.getPlatformId());
        int pos = 0;
        for (int i = 0; i < mCached.size(); ++i) {
            DGAdAdapter ada = mCached.get(i);
            pos = DGAdConfig.priorityOfPlatform(mPriorities, ada.getPlatformId());
            if (pos0 < pos) {
                mCached.add(i, adapter);
                return;
            }
        }

        mCached.add(adapter);
    }

    /**
     * Each loop breaks right after removing, since changing a list inside its for-each loop would
     * throw ConcurrentModificationException. Timeouts match by platform string ignoring case,
     * death timers by adapter identity.
     */
    void onCacheFinished(DGAdAdapter adapter){
        mRequests.remove(adapter);

        for(DGAdTimer timer:mNextTimers){
            String platform = (String)timer.getUserInfo();
            if (platform.equalsIgnoreCase(adapter.getPlatformId())) {
                removeTimer(timer);
                break;
            }
        }

        for (DGAdTimer timer:mDeathTimers) {
            DGAdAdapter ada = (DGAdAdapter)timer.getUserInfo();
            if(ada == adapter) {
                removeDeathTimer(timer);
                break;
            }
        }
    }

    /**
     * Under First, a 3 s timer moves on to the next platform without cancelling this request, and
     * a 60 s timer abandons the request. The adapter joins mRequests before loadAd, so a callback
     * fired synchronously finds it there to remove.
     */
    void cachePlatform(final String platform) {
        if (null != mListener && shouldCachePlatform(platform)) {
            DGAdLog.v("cachePlatform:%s", platform);
            DGAdAdapter adapter = mListener.adapterForPlatform(platform);
            if (null != adapter) {
                if (DGAdCacheRule.First == mCacheRule) {
                    DGAdTimer timer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                        @Override
                        public void run(DGAdTimer timer) {
                            onTimeout(timer);
                        }
                    }, TIMEOUT_MILLIS, platform);

                    mNextTimers.add(timer);
                    timer.scheduleNow();

                    DGAdTimer deathTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                        @Override
                        public void run(DGAdTimer timer) {
                            onDeathTimeout(timer);
                        }
                    }, DEATH_TIMEOUT_MILLIS, adapter);

                    mDeathTimers.add(deathTimer);
                    deathTimer.scheduleNow();
                }

                mRequests.add(adapter);
                adapter.loadAd();
            } else {
                DGAdLog.e("adapterForPlatform %s is null!", platform);
            }
        }
    }
    /**
     * Only the timer is dropped; the slow request stays in mRequests and may still succeed, but
     * the code advances only while nothing is cached.
     */
    void onTimeout(DGAdTimer timer) {
        DGAdLog.d("onTimeout:%s", timer.getUserInfo());
        removeTimer(timer);
        if (!hasCached()) {
            cacheNext();
        }
    }

    /**
     * Gives up on the request without invalidating the adapter, then lets checkCache start a
     * replacement.
     */
    void onDeathTimeout(DGAdTimer timer) {
        DGAdAdapter adapter = (DGAdAdapter)timer.getUserInfo();
        DGAdLog.d("onDeathTimeout:%s", adapter.getPlatformId());
        mRequests.remove(adapter);
        removeDeathTimer(timer);
        checkCache();
    }

    // 从指定位置查找，先向后，再向头部。
    String getPlatformIdFromIndex(int pos) {
        // Returns null without a listener or when no entry passes shouldCache. Example: 4 entries,
        // pos 2, only index 0 accepted: indexes 2 and 3 fail, then the wrap to 0 finds it.
        String id = null;
        if (null != mListener) {
            int i = pos;
            String tmp;
            for (; i < mPriorities.length(); ++i){
                tmp = getPlatformIdByIndex(i);
                if (null != tmp && mListener.shouldCache(tmp)) {
                    id = tmp;
                    break;
                }
            }

            if (null == id) {
                for (i = 0;i<pos;++i) {
                    tmp = getPlatformIdByIndex(i);

                    if (null != tmp && mListener.shouldCache(tmp)) {
                        id = tmp;
                        break;
                    }
                 }
            }
        }
        return id;
    }

    /**
     * An out-of-range position or an entry without a "platform" string yields null.
     */
    String getPlatformIdByIndex(int pos) {
        String id = null;
        if (pos < mPriorities.length()) {
            try{
                id = mPriorities.getJSONObject(pos)
                        .getString("platform");
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return  id;
    }

    /**
     * Any eCPM below 0.0001 counts as zero, which keeps the First rule from favouring or retrying
     * the top platform.
     */
    boolean isZeroEcpm(String platform) {
        return DGAdConfig.getPlatformEcpm(mPriorities, platform) < 0.0001F;
    }
}
