/*
 * Runs on the IntentService worker thread, so the blocking token request does not hold up the UI.
 * The token is saved through SharedPreferencesHelper, copied into the stored UserDevice, and then
 * posted to the server through VolleyTasks. Both success flags are set only after all of these
 * steps return without throwing.
 */
package com.zalvomex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.reseller.Reseller;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Logger;
import com.zalvomex.utils.SharedPreferencesHelper;

/**
 * Gets this install's push token, stores it on the device and sends it to the server, then tells
 * FullscreenActivity through "registrationComplete".
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            Reseller reseller = SharedPreferencesHelper.getReseller();
            // Without a stored reseller, the sender ID passed to getToken is null.
            String token = InstanceID.getInstance(this).getToken(reseller != null ? reseller.googleCloudProjectId : null,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Logger.log("RegistrationIntentService token " + token);
            SharedPreferencesHelper.putGCMToken(token);
            UserDevice device = SharedPreferencesHelper.getDevice();
            device.GCMRegistrationId = token;
            SharedPreferencesHelper.putDevice(device);
            VolleyTasks.sendPostToAddGCMDeviceId(-1, this);
            SharedPreferencesHelper.putRegisterToGCM(true);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Logger.logError("RegistrationIntentService ", e);
            SharedPreferencesHelper.putRegisterToGCM(false);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after success and failure alike, so a listener has to read SENT_TOKEN_TO_SERVER to
        // tell which one happened.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
