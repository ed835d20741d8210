/*
 * Stand-in for Google Play services' GoogleCloudMessaging (no registry serves Play services): the
 * scope that the token request passes to InstanceID.getToken.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
