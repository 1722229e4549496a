/*
 * Writes error-level log lines, using a fixed tag when none or null is given and logging a null
 * message as the text "null".
 */
package com.alrovik.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "Alrovik";

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag == null ? TAG : tag, String.valueOf(message));
    }
}
