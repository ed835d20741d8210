/*
 * Stand-in for the Mint crash-reporting SDK (no registry serves it): the calls that the app
 * makes, doing nothing.
 */
package com.splunk.mint;

import android.content.Context;

public class Mint {

    /**
     * Does nothing here; Mint's own call starts crash reporting.
     */
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void addExtraData(String key, String value) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void setLogging(int lines) {
    }
}
