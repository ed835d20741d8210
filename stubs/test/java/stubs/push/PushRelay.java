// Stand-in for Google's push service (GCM), which can't be had here. It fetches the messages that the
// middleware stand-in queued for this device (GET {core}/zalvomex/notifications/gcm/pending with the
// app's stored push token, from the app's active core server) and delivers each one as Google Play
// services would: an intent of action com.google.android.c2dm.intent.RECEIVE with the message's keys
// as extras ("from" among them) that starts the app's declared GcmListenerService. It runs the
// service under Robolectric and returns once onMessageReceived has handled every message.
package stubs.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvomex.utils.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

public final class PushRelay {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static int nextStartId = 1;

    private PushRelay() {
    }

    /** Delivers every message pending for this device and returns how many there were. */
    public static int deliverPending(Context context) throws Exception {
        String url = SharedPreferencesHelper.getActiveCoreServer() + "/zalvomex/notifications/gcm/pending?registrationId="
                + URLEncoder.encode(SharedPreferencesHelper.getGCMToken(), "UTF-8");
        JsonObject reply = JsonParser.parseString(fetch(url)).getAsJsonObject();
        int delivered = 0;
        for (JsonElement element : reply.getAsJsonArray("data")) {
            Intent intent = new Intent(RECEIVE).setPackage(context.getPackageName());
            for (String key : element.getAsJsonObject().keySet()) {
                intent.putExtra(key, element.getAsJsonObject().get(key).getAsString());
            }
            deliver(context, intent);
            delivered++;
        }
        return delivered;
    }

    /** Starts the service that the manifest declares for RECEIVE and waits until it has handled the intent. */
    @SuppressWarnings("unchecked")
    static void deliver(Context context, Intent intent) throws Exception {
        ResolveInfo receiver = context.getPackageManager().queryIntentServices(intent, 0).get(0);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(receiver.serviceInfo.name);
        intent.setClassName(context.getPackageName(), receiver.serviceInfo.name);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, nextStartId++);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the push service did not handle " + intent.getExtras());
            }
            Thread.sleep(5);
        }
        controller.destroy();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
