/*
 * Stand-in for Google Play services' ConnectionResult (no registry serves Play services): the one
 * constant that the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
