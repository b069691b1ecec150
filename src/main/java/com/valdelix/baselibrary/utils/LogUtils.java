/*
 * A thin wrapper over android.util.Log: each level method checks one process-wide switch, joins
 * its arguments with spaces, and logs under the fixed tag.
 */
package com.valdelix.baselibrary.utils;

import android.util.Log;

/**
 * Joins all arguments into one message under a fixed tag; writes nothing while logging is off.
 */
public class LogUtils {
    private static final String TAG = "baselibrary";
    private static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // A Throwable adds its full stack trace rather than its message; null adds "null".
            sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        return sb.toString();
    }

    public static void d(Object... args) {
        if (showLog) {
            Log.d(TAG, join(args));
        }
    }

    public static void i(Object... args) {
        if (showLog) {
            Log.i(TAG, join(args));
        }
    }

    public static void e(Object... args) {
        if (showLog) {
            Log.e(TAG, join(args));
        }
    }

    public static void print(Object... args) {
        // Passing the array on to d keeps the arguments as they were, instead of wrapping them in
        // a new one-element array.
        d(args);
    }
}
