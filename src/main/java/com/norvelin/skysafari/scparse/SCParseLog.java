/*
 * Sends the user-data layer's messages to Android's Log at debug, error, info and warning levels,
 * keeping each caller's tag.
 */
package com.norvelin.skysafari.scparse;

import android.util.Log;

/**
 * The log of the user-data layer.
 */
public class SCParseLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * SCParse.errorHandleFailure logs each failed Parse call here, with its error code.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
