/*
 * Drives the settings screens of the signed-in player through its real views. Each test opens one
 * setting from the top menu and checks both what the views show and what the local middleware
 * server stores for the subscriber account. setUp signs in, waits until channel 101 is streaming
 * and skips the player instructions, so every test begins on a playing channel with no overlay.
 * The helpers click list items chosen by a predicate, send key presses as down-up pairs, read the
 * newest dialog's message and read the account JSON the server holds. Changes made through the
 * server arrive asynchronously, so steps that depend on them idle until the expected state
 * appears.
 */
package com.zalvomex.fragments;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.database.EpgDatabaseHelper;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.reseller.Language;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.domain.user.User;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MiddlewareServer;

/**
 * Jobs 1 to 5 of the top menu's settings (issue 9), each opened from the signed-in player's top
 * menu and driven through the real views against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private MiddlewareServer server;
    private FullscreenActivity player;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        player = TestSupport.signIn("subscriber", "sub1234").get();
        // Waiting for the stream first makes sure the player has finished starting before any key
        // or click reaches it.
        awaitStream("channels/101/playlist.m3u8");
        player.findViewById(R.id.player_instructions_skip).performClick();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void languageAsksThenRestartsInTheChosenOneAndTheActiveOneSaysSo() throws Exception {
        openSetting("language");
        click(R.id.settings_languages, item -> ((Language) item).getLanguageCode().equals("MK"));
        // Picking the language already in use only shows a notice in the current language, not the
        // restart question.
        assertEquals("Овој јазик е веќе избран.", message());

        click(R.id.settings_languages, item -> ((Language) item).getLanguageCode().equals("EN"));
        assertEquals(player.getString(R.string.change_language_text), message());
        // Confirming finishes the player and starts a new one; the test builds the restarted
        // activity from that intent and checks that its texts now come from the English resources.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(player.isFinishing());
        Intent restart = shadowOf(player).getNextStartedActivity();
        FullscreenActivity restarted = Robolectric.buildActivity(FullscreenActivity.class, restart).setup().get();
        assertEquals("Skip", ((TextView) restarted.findViewById(R.id.player_instructions_skip)).getText().toString());
    }

    @Test
    public void remindersListsThemAndRemovesOne() throws Exception {
        openSetting("reminder");
        // With no reminders stored, the setting only shows a notice, and the grid stays available
        // for the reminder item to be clicked again below.
        assertEquals(player.getString(R.string.nothing_to_reminder_text), message());

        EpgDatabaseHelper epg = new EpgDatabaseHelper(player);
        Channel news = SharedPreferencesHelper.getChannelById("101");
        // Waits until the playbar list holds more than one programme, so index 1 is the programme
        // after the current one.
        idleUntil("the guide", () -> epg.getPlaybarElementForChannel(news).size() > 1);
        TvProgram next = epg.getPlaybarElementForChannel(news).get(1);
        VolleyTasks.addTvProgramToReminder(-1, player, next);
        // The setting is reopened only after the stored reminder list has its single entry, so the
        // count check below does not race the request.
        idleUntil("the reminder", () -> SharedPreferencesHelper.getReminders() != null && SharedPreferencesHelper.getReminders().size() == 1);

        click(R.id.settings_gridview, item -> ((Setting) item).tag.equals("reminder"));
        AdapterView<?> list = player.findViewById(R.id.settings_reminders_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getCount());
        // Builds the first row through the adapter directly, to read its title without waiting for
        // layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(next.title, ((TextView) row.findViewById(R.id.item_my_videos_programTitle)).getText().toString());

        // Clicks the only row; the confirmation's positive button sends the removal, and the test
        // then waits for both the emptied server list and the notice.
        click(R.id.settings_reminders_listview, item -> true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the removal", () -> server.account("subscriber").getAsJsonArray("reminders").size() == 0);
        idleUntil("the notice", () -> player.getString(R.string.removed_reminder_text).equals(message()));
        assertEquals(View.VISIBLE, player.findViewById(R.id.settings_gridview).getVisibility());
    }

    @Test
    public void subscriberShowsTheAccountChangesThePinAndDeletesOrCastsToDevices() throws Exception {
        openSetting("user");
        assertEquals(player.getString(R.string.firstname) + " Ana", text(R.id.settings_subscriber_firstname));
        assertEquals(player.getString(R.string.email) + " ana@example.com", text(R.id.settings_subscriber_email));
        assertEquals(player.getString(R.string.ref_number) + " 100001", text(R.id.settings_subscriber_ref_number));

        // A wrong old PIN is refused with an error on that field; the dialog stays open, so the
        // same instance is reused for each retry.
        player.findViewById(R.id.settings_subscriber_pin).performClick();
        AlertDialog pin = dialog();
        EditText oldPin = pin.findViewById(R.id.alert_pin_old_edittext);
        EditText newPin = pin.findViewById(R.id.alert_pin_new_edittext);
        oldPin.setText("9999");
        newPin.setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(player.getString(R.string.old_pin_error), String.valueOf(oldPin.getError()));
        oldPin.setText("1234");
        // A two-digit new PIN breaks the four-digit rule, and the error is shown on the new-PIN
        // field.
        newPin.setText("43");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(player.getString(R.string.pins_must_be_4_digits), String.valueOf(newPin.getError()));
        newPin.setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the new PIN", () -> server.account("subscriber").getAsJsonObject("user").get("userPin").getAsString().equals("4321"));
        idleUntil("the notice", () -> player.getString(R.string.change_pin_success_title).equals(message()));
        // The stored user is updated as well as the server's account.
        assertEquals("4321", SharedPreferencesHelper.getUser().userPin);

        String mac = Helper.getMacAdress(player);
        // The device this player runs on cannot be deleted; clicking it only shows a notice.
        click(R.id.settings_subscriber_devices_listview, item -> ((UserDevice) item).macAddress.equals(mac));
        assertEquals(player.getString(R.string.cannot_delete_this_device_text), message());

        click(R.id.settings_subscriber_devices_listview, item -> ((UserDevice) item).macAddress.equals("00:1A:2B:3C:4D:02"));
        // On the device dialog, the negative button leads to a deletion confirmation whose
        // positive button sends it; the device dialog's positive button casts instead, as the last
        // device shows.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the deletion", () -> !devices().contains("00:1A:2B:3C:4D:02"));
        idleUntil("the notice", () -> player.getString(R.string.removed_device_text).equals(message()));
        assertFalse(devices().contains("00:1A:2B:3C:4D:02"));

        click(R.id.settings_subscriber_devices_listview, item -> ((UserDevice) item).macAddress.equals("00:1A:2B:3C:4D:01"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Casting queues one push for the target device, carrying the asserted code and the
        // current channel's id as data.
        idleUntil("the cast", () -> server.pendingPushes("00:1A:2B:3C:4D:01").size() == 1);
        assertEquals("500", server.pendingPushes("00:1A:2B:3C:4D:01").get(0).get("code"));
        assertEquals("101", server.pendingPushes("00:1A:2B:3C:4D:01").get(0).get("data"));
    }

    @Test
    public void changingThePinOfAnAccountWithoutOneSaysTheOldPinIsWrong() throws Exception {
        User user = SharedPreferencesHelper.getUser();
        // With no PIN on the account, the old-PIN field is left empty and the change is still
        // refused as a wrong old PIN.
        user.userPin = null;
        SharedPreferencesHelper.putUser(user);
        openSetting("user");
        player.findViewById(R.id.settings_subscriber_pin).performClick();
        AlertDialog pin = dialog();
        EditText oldPin = pin.findViewById(R.id.alert_pin_old_edittext);
        ((EditText) pin.findViewById(R.id.alert_pin_new_edittext)).setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(player.getString(R.string.old_pin_error), String.valueOf(oldPin.getError()));
    }

    @Test
    public void localUsersActivateRenamePinAndSwitch() throws Exception {
        openSetting("localUsers");
        // Activating the green local user creates it on the server, hides the view for an inactive
        // user and shows the default name.
        player.findViewById(R.id.settings_local_users_wrapper_green_activate_btn).performClick();
        idleUntil("the green user", () -> player.getString(R.string.local_user_created_text).equals(message()));
        assertEquals(View.GONE, player.findViewById(R.id.settings_local_users_wrapper_green_not_active).getVisibility());
        assertEquals("Green", text(R.id.settings_local_users_name_green));

        EditText name = player.findViewById(R.id.settings_local_users_name_green);
        // The name is sent when the field loses focus, so focus is taken before the text changes
        // and cleared after.
        name.requestFocus();
        name.setText("Kid");
        name.clearFocus();
        idleUntil("the new name", () -> localUser("green").get("name").getAsString().equals("Kid"));

        player.findViewById(R.id.settings_local_users_pin_btn_green).performClick();
        AlertDialog pin = dialog();
        ((EditText) pin.findViewById(R.id.alert_pin_edittext)).setText("56");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pin.isShowing());
        ((EditText) pin.findViewById(R.id.alert_pin_edittext)).setText("5678");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the PIN", () -> player.getString(R.string.local_user_edited_text).equals(message()));
        assertEquals("5678", localUser("green").get("pin").getAsString());

        // Once the user has a PIN, the same button opens a change dialog with old and new fields.
        player.findViewById(R.id.settings_local_users_pin_btn_green).performClick();
        AlertDialog change = dialog();
        ((EditText) change.findViewById(R.id.alert_pin_old_edittext)).setText("5678");
        ((EditText) change.findViewById(R.id.alert_pin_new_edittext)).setText("8765");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the changed PIN", () -> localUser("green").get("pin").getAsString().equals("8765"));

        // With a PIN set, the dialog's negative button removes it, and the server then stores an
        // empty string.
        player.findViewById(R.id.settings_local_users_pin_btn_green).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the removed PIN", () -> localUser("green").get("pin").getAsString().isEmpty());

        // Choosing the green user makes it active and paints the playbar marker in its colour.
        player.findViewById(R.id.settings_local_users_choose_green).performClick();
        assertEquals(player.getString(R.string.local_user_changed_text), message());
        assertEquals("green", SharedPreferencesHelper.getActiveLocalUserColor());
        assertEquals(0xFF25E442, playbarColour());

        // After this key press the active local user must be red again, and the playbar colour
        // follows.
        key(183);
        assertEquals("red", SharedPreferencesHelper.getActiveLocalUserColor());
        assertEquals(0xFFE42528, playbarColour());
        // Moving right opens the channel list; the favourites category then shows two items, the
        // second being channel 101.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        click(R.id.chanels_listview, item -> item instanceof Category
                && ((Category) item).categoryId.equals(player.getString(R.string.favorites)));
        AdapterView<?> channels = player.findViewById(R.id.chanels_listview);
        assertEquals(2, channels.getCount());
        assertEquals("101", ((Channel) channels.getItemAtPosition(1)).channelId);
    }

    @Test
    public void parentalControlLocksBehindThePinAndALockedChannelAsksForIt() throws Exception {
        openSetting("parentalControl");
        // Opening parental control first asks for the account PIN; a wrong one shows a notice, and
        // the same dialog takes the right one.
        AlertDialog pin = dialog();
        ((EditText) pin.findViewById(R.id.alert_pin_edittext)).setText("0000");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(player.getString(R.string.wrongPinText), message());
        ((EditText) pin.findViewById(R.id.alert_pin_edittext)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Toggles channel 102; the server's locked list holds ids as JSON strings, hence the
        // quoted match.
        click(R.id.settings_parental_control, item -> ((Channel) item).channelId.equals("102"));
        idleUntil("the lock", () -> locked().contains("\"102\""));
        idleUntil("the notice", () -> player.getString(R.string.channel_locked_text).equals(message()));

        // Channel up from 101 reaches the locked 102, which asks for the PIN before playing; a
        // wrong PIN keeps the dialog up.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.alert_pin_edittext)).setText("9999");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(player.getString(R.string.wrongPinText), message());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.alert_pin_edittext)).setText("1234");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the correct PIN lets the stream of 102 start.
        awaitStream("channels/102/playlist.m3u8");

        openSetting("parentalControl");
        pin = dialog();
        ((EditText) pin.findViewById(R.id.alert_pin_edittext)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the same channel again unlocks it, so the test leaves the account as it found
        // it.
        click(R.id.settings_parental_control, item -> ((Channel) item).channelId.equals("102"));
        idleUntil("the unlock", () -> !locked().contains("\"102\""));
    }

    // ---- helpers

    /** Opens the top menu with the menu key, its "settings" item, then the settings item with this tag. */
    private void openSetting(String tag) {
        key(179);
        click(R.id.top_menu_gridview, item -> ((Setting) item).tag.equals("settings"));
        click(R.id.settings_gridview, item -> ((Setting) item).tag.equals(tag));
    }

    /**
     * Clicks the first item the predicate accepts, passing a null view and the item's own id. When
     * nothing matches, it throws an AssertionError naming the view's resource entry, so a missing
     * setting is reported instead of silently doing nothing.
     */
    private void click(int id, Predicate<Object> which) {
        AdapterView<?> view = player.findViewById(id);
        for (int i = 0; i < view.getCount(); i++) {
            if (which.test(view.getItemAtPosition(i))) {
                view.performItemClick(null, i, view.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no such item in " + player.getResources().getResourceEntryName(id));
    }

    /**
     * Sends a full press as down then up, so handlers acting on either event see it.
     */
    private void key(int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null when no dialog has been shown or the latest one has no message view; callers
     * compare with a string constant's equals, so null simply never matches.
     */
    private static String message() {
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Reads the marker's background as a ColorDrawable; the result is the packed ARGB value the
     * asserts compare.
     */
    private int playbarColour() {
        return ((ColorDrawable) player.findViewById(R.id.playbar_localUserColor).getBackground()).getColor();
    }

    /**
     * Returns the device array as JSON text, so tests can look for an address with contains.
     */
    private String devices() {
        return server.account("subscriber").getAsJsonArray("devices").toString();
    }

    private String locked() {
        return server.account("subscriber").getAsJsonArray("lockedChannels").toString();
    }

    /**
     * Returns null when no local user has that colour; callers dereference the result directly.
     */
    private JsonObject localUser(String color) {
        for (JsonElement localUser : server.account("subscriber").getAsJsonArray("localUsers")) {
            if (localUser.getAsJsonObject().get("color").getAsString().equals(color)) {
                return localUser.getAsJsonObject();
            }
        }
        return null;
    }

    private String stream() {
        return TestSupport.stream(player);
    }

    private void awaitStream(String path) throws InterruptedException {
        TestSupport.awaitStream(server, player, path);
    }
}
