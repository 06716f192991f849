package com.ixnotia.admediation.common;

/**
 * A one-shot timer: scheduleNow runs the runnable once on the main thread after the given delay,
 * unless invalidate cancels it first.
 */
public class DGAdTimer {

    public interface TimerRunnable {
        void run(DGAdTimer timer);
    }

    private final long mMillis;
    private final Object mUserInfo;
    private final Runnable mRunnable;

    public DGAdTimer(TimerRunnable runnable, long millis) {
        this(runnable, millis, null);
    }

    public DGAdTimer(final TimerRunnable runnable, long millis, Object userInfo) {
        mMillis = millis;
        mUserInfo = userInfo;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run(DGAdTimer.this);
            }
        };
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void scheduleNow() {
        DGAdUtils.runOnUIThread(mRunnable, mMillis);
    }

    public void invalidate() {
        DGAdUtils.cancelRunnable(mRunnable);
    }
}
