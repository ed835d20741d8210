/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (no registry serves Play services).
 * The push service is the stand-in's own (GcmListenerService, InstanceID), and it is always
 * present, so the check succeeds and there is no error for the user to recover from.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS here; Play services checks the device's installed version.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
