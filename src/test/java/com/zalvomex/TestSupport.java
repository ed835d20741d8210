/*
 * Set-up for Robolectric tests that run the app against a MiddlewareServer. Call startServer
 * first: it clears static app state and points the app at the server. After that, storeSession or
 * signIn gives a signed-in user. idleUntil is the wait loop the other helpers build on, and the
 * view helpers read or drive the player's lists, dialogs and video view.
 */
package com.zalvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvomex.R;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.activity.LoginActivity;
import com.zalvomex.background.ProgramDatabaseDownloader;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.Token;
import com.zalvomex.domain.user.User;
import com.zalvomex.gcm.RegistrationIntentService;
import com.zalvomex.utils.ConnectionHelper;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MiddlewareServer;

/**
 * Set-up shared by the tests that talk to the stand-in middleware server.
 */
public class TestSupport {

    /**
     * The Robolectric application, the same context the app's own code sees.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in and makes it the app's active core and load-balancer server, with no
     * server list stored. Static state of the app outlives a Robolectric test, so the lists, the
     * guide's address and the local broadcast receivers of an earlier test are dropped.
     */
    public static MiddlewareServer startServer() throws IOException {
        // A set-top box maker, so that the device kind doesn't follow the host's network interfaces.
        ShadowBuild.setManufacturer("Geniatech");
        MiddlewareServer server = MiddlewareServer.start();
        // With the singleton cleared, the next LocalBroadcastManager.getInstance builds a new
        // manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Empty lists replace the ones read at class load, so no server stored by an earlier test
        // stays listed.
        ConnectionHelper.coreServers = new ArrayList<>();
        ConnectionHelper.loadbalancerServers = new ArrayList<>();
        ProgramDatabaseDownloader.EPG_LOCATION = null;
        // The base addresses exist only once the server runs, so these calls come after start.
        SharedPreferencesHelper.putActiveCoreServer(server.coreBase());
        SharedPreferencesHelper.putActiveLoadbalancerServer(server.loadbalancerBase());
        return server;
    }

    /**
     * Stores a seed user's session as a sign-in leaves it: this device, the user, the credentials
     * and a token the active core server issued (the sign-in also adds this device to the user's).
     */
    public static void storeSession(MiddlewareServer server, String username) throws IOException {
        JsonObject account = server.account(username);
        String password = account.get("password").getAsString();
        Helper.saveDeviceData(context());
        // A GET to the active core server's authentication path, authorised by the basic-auth
        // headers that Helper builds for this device.
        HttpURLConnection connection = (HttpURLConnection) new URL(SharedPreferencesHelper.getActiveCoreServer()
                + "/zalvomex/users/user/authentication").openConnection();
        for (Map.Entry<String, String> header : Helper.generateUserBasicAuth(context(), username, password).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // On an error status getInputStream throws, so a rejected sign-in fails the test here; the
        // stream is closed either way.
        try (InputStream in = connection.getInputStream()) {
            // The token sits under the reply's "data" key.
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            SharedPreferencesHelper.putToken(new Gson().fromJson(reply.get("data"), Token.class));
        }
        // The user object comes from the server's account record, not from the reply.
        SharedPreferencesHelper.putUser(new Gson().fromJson(account.get("user"), User.class));
        SharedPreferencesHelper.putUserUsername(username);
        SharedPreferencesHelper.putUserPassword(password);
    }

    /**
     * Runs the paused main looper, where Volley and AsyncTask deliver their results, until the
     * condition holds; fails after 20 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets work on other threads, such as the server's network replies, reach
            // the looper before the next round.
            Thread.sleep(10);
        }
    }

    /**
     * Runs the push registration that the player started (a started service only records its
     * intent here) and waits until the server holds this device's push token.
     */
    public static void registerForPush(MiddlewareServer server, String username) throws InterruptedException {
        Intent started;
        // Takes every recorded start, which leaves the queue empty for later checks, and runs only
        // the registration service's starts.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                // handleIntent runs the service's work on the test thread.
                Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
            }
        }
        final String mac = Helper.getMacAdress(context());
        idleUntil("the server to hold the push token", () -> {
            // The account is read again each round so the server's latest record is used. The
            // device is found by this device's MAC; if it is missing, the wait goes on.
            for (JsonElement device : server.account(username).getAsJsonArray("devices")) {
                if (mac.equals(device.getAsJsonObject().get("macAddress").getAsString())) {
                    // True only when the server's GCMRegistrationId equals the token stored on
                    // this side.
                    return SharedPreferencesHelper.getGCMToken().equals(device.getAsJsonObject().get("GCMRegistrationId").getAsString());
                }
            }
            return false;
        });
    }

    /**
     * Types the credentials into the login form and clicks its button.
     */
    public static void submitLogin(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click runs the login activity's own handler, so its checks and its request happen
        // just as they do for a user.
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Signs in through the real LoginActivity and returns the player it opens, created, started
     * and resumed.
     */
    public static ActivityController<FullscreenActivity> signIn(String username, String password) throws InterruptedException {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, username, password);
        // The login activity finishing shows that it has started the player.
        idleUntil("the login screen to open the player", () -> login.isFinishing());
        // The player is built from the intent that login started, so any extras login set reach
        // the player.
        return Robolectric.buildActivity(FullscreenActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** The tags of a menu grid's items (the top menu's or the settings'). */
    public static List<String> menuTags(AdapterView<?> menu) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Every item must be a Setting; any other item makes the cast throw.
            tags.add(((Setting) menu.getItemAtPosition(i)).tag);
        }
        return tags;
    }

    /** Clicks the player's top-menu item with this tag, as OK on it does. */
    public static void openMenuItem(FullscreenActivity player, String tag) {
        clickItem(player.findViewById(R.id.top_menu_gridview), item -> ((Setting) item).tag, tag);
    }

    /** Clicks the first item of a list or grid whose key is the given value. */
    public static void clickItem(AdapterView<?> view, Function<Object, String> key, String value) {
        for (int i = 0; i < view.getCount(); i++) {
            if (value.equals(key.apply(view.getItemAtPosition(i)))) {
                // Only the first match is clicked, and the item view passed is null.
                view.performItemClick(null, i, view.getItemIdAtPosition(i));
                return;
            }
        }
        // With no match, the test fails and names the value sought.
        throw new AssertionError("no item " + value);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        // The standard message view of an AlertDialog; if no dialog has been shown yet, this
        // throws a NullPointerException.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * The player's stream: FullscreenActivity sets it with headers, which Robolectric's VideoView
     * shadow does not record, so the view's own field holds it.
     */
    public static String stream(Activity player) {
        Uri uri = ReflectionHelpers.getField(player.findViewById(R.id.player_video_view), "mUri");
        // Null until the player has set a stream.
        return uri == null ? null : uri.toString();
    }

    /**
     * Waits until the player streams the load balancer's path.
     */
    public static void awaitStream(MiddlewareServer server, Activity player, String path) throws InterruptedException {
        // Example: the path "channels/102/playlist.m3u8" waits for loadbalancerBase +
        // "/zalvomex/v1/channels/102/playlist.m3u8", compared exactly.
        final String url = server.loadbalancerBase() + "/zalvomex/v1/" + path;
        idleUntil(url, () -> url.equals(stream(player)));
    }
}
