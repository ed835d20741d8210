/*
 * Drives casting, programme reminders and the time-tick work from a signed-in player, using the
 * server and player that SignedInPlayer gives. Each test acts through the player's own views, the
 * alarm manager or a broadcast. It then waits with idleUntil for the app's asynchronous reply and
 * checks both what the player shows and what the server recorded.
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.context;
import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.user.UserDevice;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Casting, reminders and the player's periodic work (issue 10), from the signed-in player against
 * the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CastReminderBackgroundTest extends SignedInPlayer {

    /**
     * Seeded devices of the signed-in user: the tests expect the first to accept casts and the
     * second to be refused with no push queued.
     */
    private static final String LIVING_ROOM_BOX = "00:1A:2B:3C:4D:01";
    private static final String PHONE_WITHOUT_PUSH = "00:1A:2B:3C:4D:02";

    @Before
    public void awaitDevices() throws Exception {
        // The device list loads after sign-in, so each test waits for it before pickDevice looks
        // for the dialog's rows.
        idleUntil("the user's devices", () -> SharedPreferencesHelper.getUserDevices() != null);
    }

    @Test
    public void castingSendsThePlayingChannelToAnotherDevice() throws Exception {
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        // Channel up from 101 plays 102, the channel that is then cast.
        awaitStream("channels/102/playlist.m3u8");

        pickDevice(LIVING_ROOM_BOX);
        idleUntil("the confirmation", () -> player.getString(R.string.successfully_sent_cast_text).equals(message()));
        // The queued push carries the channel id as its data.
        assertEquals("102", server.pendingPushes(LIVING_ROOM_BOX).get(0).get("data"));
    }

    @Test
    public void castingToThisDeviceOrOneWithoutPushSaysItCannot() throws Exception {
        // Both refusals are checked without any wait, so the player decides them before it sends a
        // request.
        pickDevice(Helper.getMacAdress(player));
        assertEquals(player.getString(R.string.cannot_cast_to_same_text), message());
        pickDevice(PHONE_WITHOUT_PUSH);
        assertEquals(player.getString(R.string.cannot_cast_to_that_device_text), message());
        assertTrue(server.pendingPushes(PHONE_WITHOUT_PUSH).isEmpty());
    }

    @Test
    public void reminderAlarmShowsTheProgrammeAndItsStartFiveMinutesBefore() throws Exception {
        // A guide version above 0 shows that the guide is in the local database.
        idleUntil("the guide", () -> SharedPreferencesHelper.getEpgVersion() > 0);
        List<TvProgram> next = AppController.getInstance().getEpgDatabaseHelper()
                .getPlaybarElementForChannel(SharedPreferencesHelper.getChannelById("101"));
        // The third playbar entry for channel 101, loaded again by id to get its full record with
        // the start time.
        TvProgram later = AppController.getInstance().getEpgDatabaseHelper().getTvProgramById(next.get(2).programId);
        VolleyTasks.addTvProgramToReminder(-1, player, later);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        idleUntil("the alarm", () -> alarms.peekNextScheduledAlarm() != null);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Example: a start at 20:00 gives a trigger at 19:55, which is 300000 ms earlier.
        assertEquals(later.startDateTime - 5 * 60_000, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent runs the receiver; because the player is in front, the
        // text goes to the player's overlay.
        alarm.operation.send();
        idleUntil("the reminder", () -> player.findViewById(R.id.notification_message_wrapper).getVisibility() == View.VISIBLE);
        String shown = ((TextView) player.findViewById(R.id.notification_message)).getText().toString();
        assertTrue(shown, shown.startsWith(later.title + ": "));
        // HH:mm in the default locale and zone, the same form the receiver uses.
        assertTrue(shown, shown.contains(new SimpleDateFormat("HH:mm").format(new Date(later.startDateTime))));
    }

    @Test
    public void timeTickRefreshesThePlaybarAndResyncsWithANewTokenWhenTheOldOneIsStale() throws Exception {
        String staleToken = SharedPreferencesHelper.getToken();
        // The server now refuses every token issued so far, so the resync has to get a new one
        // first.
        server.expireTokens();
        // A last sync time of 0 makes the resync due on the next tick.
        SharedPreferencesHelper.putLastSyncTyme(0);
        // Dropping the stored replies lets the wait below see them written again.
        AppController.getInstance().getAppSharedPreferences().edit().remove("responseChannels'").remove("responseServers").commit();
        final TextView channelName = player.findViewById(R.id.playbar_channel_name);
        // The name is blanked so the refresh shows as text coming back.
        channelName.setText("");

        // The broadcast the system sends every minute, delivered here at once.
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleUntil("the playbar", () -> channelName.getText().length() > 0);
        idleUntil("the resync", () -> SharedPreferencesHelper.getChannels() != null && !SharedPreferencesHelper.getCoreServers().isEmpty());
        assertNotEquals(staleToken, SharedPreferencesHelper.getToken());
        assertTrue(SharedPreferencesHelper.getLastSyncTyme() > 0);
    }

    // ---- helpers

    /** Opens the device list from the playbar's cast icon and picks the device with this MAC. */
    private void pickDevice(String mac) {
        player.findViewById(R.id.playbar_icon_cast).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.alert_user_devices_listView);
        for (int i = 0; i < devices.getCount(); i++) {
            if (((UserDevice) devices.getItemAtPosition(i)).macAddress.equals(mac)) {
                // The item id passed is the row index.
                devices.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no device " + mac);
    }
}
