package com.ixnotia.admediation.common;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag. The message is formatted only when arguments are
 * given, and a null message is logged as "null".
 */
public final class DGAdLog {
    private static final String TAG = "DGAd";

    private DGAdLog() {
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        return null == format || 0 == args.length ? String.valueOf(format) : String.format(format, args);
    }
}
