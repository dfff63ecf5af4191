/*
 * Static helpers forward messages to android.util.Log at verbose, info, warning or error level,
 * all under the one "TagManager" tag that the tests filter captured logs by.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

final class Logger {
    private static final String TAG = "TagManager";

    private Logger() {
    }

    static void v(String message) {
        Log.v(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
