/*
 * Stand-in for Google Play services' InstanceID (no registry serves Play services). The push
 * token of this app install: a random value made on first use and kept in the stand-in's own
 * private preferences file, so it stays the same until the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Ignores the sender, scope and options and makes no network call, unlike Play services, which
     * requests a token for each sender and scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
