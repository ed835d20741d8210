/*
 * Checks the settings items that leave the player or hand over to other apps: logout, the debug
 * overlay, and shortcuts to a remote-support app and to network settings. Each test sets the
 * device model or manufacturer through ShadowBuild before signing in, because the settings grid
 * offered depends on that device. Dialog buttons deliver their clicks through the main looper, so
 * confirm idles it after each press before the test reads the started activity or the next dialog.
 * The install helper registers an app with the shadow package manager so the shortcuts can find
 * it.
 */
package com.zalvomex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.activity.LoginActivity;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MiddlewareServer;

/**
 * Settings jobs of issue 9 (6 and 7): logout, the debug overlay and the remote-support and
 * network shortcuts, driven from the signed-in player's settings grid.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsShortcutsTest {

    private static final String TEAM_VIEWER = "com.teamviewer.quicksupport.market";
    private static final String NETWORK_SETTINGS = "com.mbx.settingsmbox";

    private MiddlewareServer server;
    private FullscreenActivity player;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void logoutAsksThenReturnsToTheLoginScreenWithTheSessionCleared() throws Exception {
        // Signing in happens in each test rather than in setUp, so any build settings can be
        // applied first.
        player = TestSupport.signIn("subscriber", "sub1234").get();
        openSetting("logOut");
        assertEquals(player.getString(R.string.logOutDialogText), TestSupport.dialogMessage());
        confirm();

        assertTrue(player.isFinishing());
        assertNull(SharedPreferencesHelper.getUser());
        // Logout clears the user and empties the token; the next activity is the login screen,
        // which the test builds to check that its login button exists.
        assertEquals("", SharedPreferencesHelper.getToken());
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(LoginActivity.class, next).setup().get().findViewById(R.id.login_button));
    }

    @Test
    public void debugOverlayOpensOnAnStbAndShowsNoStatisticsWithoutLogcat() throws Exception {
        ShadowBuild.setModel("B860H"); // a set-top box
        player = TestSupport.signIn("subscriber", "sub1234").get();
        openSetting("debug");
        View overlay = player.findViewById(R.id.debug_wrapper);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The reader waits 3 s, then finds no logcat on this host and ends; no value is shown.
        ((Thread) ReflectionHelpers.getField(player, "debugThread")).join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.textViewStatus, R.id.textViewBitrate, R.id.textViewBufLevel}) {
            assertEquals("", ((TextView) player.findViewById(id)).getText().toString());
        }
        // Back closes the overlay.
        player.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void teamViewerAndNetworkShortcutsOpenTheirAppsWhereInstalledAndSaySoWhereNot() throws Exception {
        ShadowBuild.setManufacturer("Sony"); // an Android TV, not a set-top box
        player = TestSupport.signIn("subscriber", "sub1234").get();
        TestSupport.openMenuItem(player, "settings");
        // On this device the settings grid offers no debug item.
        assertFalse(TestSupport.menuTags(player.findViewById(R.id.settings_gridview)).contains("debug"));

        openSetting("teamViewerSupport");
        // With the app not installed, its dialog hides the positive button, so there is nothing to
        // confirm.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        openSetting("network");
        // Without the vendor settings package, confirming the network item opens the platform's
        // general settings.
        confirm();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());

        install(TEAM_VIEWER);
        install(NETWORK_SETTINGS);
        openSetting("teamViewerSupport");
        confirm();
        // With both packages installed, each confirmation starts an intent aimed at that app's
        // package.
        assertEquals(TEAM_VIEWER, shadowOf(player).getNextStartedActivity().getPackage());
        openSetting("network");
        confirm();
        assertEquals(NETWORK_SETTINGS, shadowOf(player).getNextStartedActivity().getPackage());

        openSetting("teamViewerSupport");
        // The package is removed after the dialog opens but before the press, so the lookup
        // happens at confirmation and yields the not-installed notice.
        shadowOf(player.getPackageManager()).removePackage(TEAM_VIEWER);
        confirm();
        assertEquals(player.getString(R.string.team_viewer_not_installed), TestSupport.dialogMessage());
    }

    // ---- helpers

    /** Opens the settings from the top menu and clicks the item with this tag. */
    private void openSetting(String tag) {
        TestSupport.openMenuItem(player, "settings");
        AdapterView<?> settings = player.findViewById(R.id.settings_gridview);
        TestSupport.clickItem(settings, item -> ((Setting) item).tag, tag);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button; the dialog hands the press on through the main looper. */
    private static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app with a launcher activity. */
    private void install(String packageName) {
        // Registers the package and a launcher activity for it, so both a package lookup and a
        // launcher-intent query for that package find the app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(player.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }
}
