package com.ixnotia.admediation.common;

import android.os.Handler;
import android.os.Looper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DGAdUtils {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    // the EU member states and the other EEA countries, as ISO 3166 codes
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    private DGAdUtils() {
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }

    public static void runOnUIThread(Runnable runnable, long delayMillis) {
        sHandler.postDelayed(runnable, delayMillis);
    }

    public static void cancelRunnable(Runnable runnable) {
        sHandler.removeCallbacks(runnable);
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            DGAdLog.e(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * True when the device's country, taken from the default Locale, is in the EU or the EEA.
     */
    public static boolean fallUnderGDPR() {
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
    }
}
