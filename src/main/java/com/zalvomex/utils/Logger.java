/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package com.zalvomex.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "ZalvomexOTT";

    public static void log(String text) {
        Log.d(TAG, text);
    }

    public static void logError(String text, Exception e) {
        Log.e(TAG, text, e);
    }
}
