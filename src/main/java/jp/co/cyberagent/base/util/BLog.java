/*
 * Passes debug, verbose and warning messages to android.util.Log only while a Base instance exists
 * and reports debug mode. Each method checks isEnabled first, so when logging is off v never runs
 * String.format and d never reads the throwable's message.
 */
package jp.co.cyberagent.base.util;

import android.util.Log;

import jp.co.cyberagent.base.Base;

/**
 * android.util.Log, only while Base runs with setDebug(true).
 */
public final class BLog {

    private BLog() {
    }

    /**
     * Base.to() is checked for null before isDebug, so calls made before Base is created, or after
     * it is cleared, log nothing instead of failing.
     */
    private static boolean isEnabled() {
        return Base.to() != null && Base.to().isDebug();
    }

    public static void d(String tag, String message) {
        if (isEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, Throwable throwable) {
        if (isEnabled()) {
            Log.d(tag, throwable.getMessage(), throwable);
        }
    }

    public static void v(String tag, String format, Object... args) {
        if (isEnabled()) {
            Log.v(tag, String.format(format, args));
        }
    }

    public static void w(String tag, Throwable throwable) {
        if (isEnabled()) {
            Log.w(tag, throwable);
        }
    }
}
