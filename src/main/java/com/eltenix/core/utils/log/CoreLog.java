/*
 * A thin wrapper over android.util.Log; String.valueOf turns a null message into "null" before it
 * reaches Log.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log.
 */
public final class CoreLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
