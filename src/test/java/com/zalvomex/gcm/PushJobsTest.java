/*
 * Checks how the signed-in app reacts to push messages, each queued on a local server for this
 * device's MAC address and delivered through PushRelay, which returns only once the app's listener
 * service has handled it. setUp starts the server, signs in the subscriber and registers the
 * device for push, so every test begins with a running player, and tearDown closes the server.
 * Code 100 shows a text, codes 500 to 504 start playback at a position, 610 signs out, and the
 * data codes make the app fetch lists again; those tests pass when the SharedPreferences keys the
 * lists are stored under come back.
 */
package com.zalvomex.gcm;

import static com.zalvomex.TestSupport.context;
import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.activity.LoginActivity;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.utils.Helper;
import com.zalvomex.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.push.PushRelay;
import stubs.server.MiddlewareServer;

/**
 * Push messages of issue 10, queued on the middleware stand-in for this device and delivered by the
 * push stand-in to the app's MyGcmListenerService while the signed-in player runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private MiddlewareServer server;
    /**
     * Kept so that tests can pause or destroy the signed-in player.
     */
    private ActivityController<FullscreenActivity> controller;
    /**
     * Replaced when a push starts a new player activity.
     */
    private FullscreenActivity player;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        controller = TestSupport.signIn("subscriber", "sub1234");
        player = controller.get();
        // The server files a message under the MAC address, while PushRelay fetches by the push
        // token the app has stored, so the device is registered before any push is sent.
        TestSupport.registerForPush(server, "subscriber");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void textMessageShowsInThePlayerAndAsASystemNotification() throws Exception {
        push("100", "The match starts at 20:00");

        idleUntil("the overlay", () -> player.findViewById(R.id.notification_message_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("The match starts at 20:00", ((TextView) player.findViewById(R.id.notification_message)).getText().toString());
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The system notification uses id 1000; "android.text" is the extras key Android stores
        // the notification's text under.
        assertEquals("The match starts at 20:00", shadowOf(notifications).getNotification(1000).extras.getString("android.text"));
    }

    @Test
    public void playMessagesPlayTheContentAtTheGivenPosition() throws Exception {
        TvProgram aired = aired();
        // Records an aired programme so that a user-video id exists for the 501 message.
        VolleyTasks.addTvProgramToMyVideos(-1, player, aired);
        idleUntil("the recording", () -> SharedPreferencesHelper.getUserVideo() != null && !SharedPreferencesHelper.getUserVideo().isEmpty());
        long userVideoId = SharedPreferencesHelper.getUserVideo().get(0).userVideoId;

        // Code 500 carries a bare channel id rather than JSON, and -1 means no seek is expected.
        push("500", "102");
        assertPlaysFrom("channels/102/playlist.m3u8", -1);
        // Each play code names a different kind of content and a position in ms, sent as strings;
        // each must reach seekTo unchanged, for example 61000 for the recording.
        push("501", "{\"userVideoId\":\"" + userVideoId + "\",\"position\":\"61000\"}");
        assertPlaysFrom("uservideostore/" + aired.programId + "/playlist.m3u8", 61000);
        push("502", "{\"purchasedVodId\":\"201\",\"position\":\"62000\"}");
        assertPlaysFrom("videosondemand/201/playlist.m3u8", 62000);
        push("503", "{\"tvProgramId\":\"" + aired.programId + "\",\"position\":\"63000\"}");
        assertPlaysFrom("tvprograms/" + aired.programId + "/playlist.m3u8", 63000);
        push("504", "{\"vodId\":\"201\",\"position\":\"64000\"}");
        assertPlaysFrom("videosondemand/201/trailer/playlist.m3u8", 64000);
    }

    @Test
    public void playMessageWhileThePlayerIsAwayOpensItOnTheContent() throws Exception {
        // Pausing the player makes it count as away, so the play message has to start a new
        // activity.
        controller.pause();
        push("502", "{\"purchasedVodId\":\"201\",\"position\":\"62000\"}");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is built into a new player, whose stream must then start at 62000 ms.
        player = Robolectric.buildActivity(FullscreenActivity.class, started).setup().get();
        assertPlaysFrom("videosondemand/201/playlist.m3u8", 62000);
    }

    @Test
    public void logoutMessageOpensTheLoginScreen() throws Exception {
        push("610", "");

        idleUntil("the player to close", () -> player.isFinishing());
        // Signing out finishes the player, starts the login screen and clears the stored user.
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPreferencesHelper.getUser());

        // signed out, the device heeds only the reseller's messages
        controller.pause().stop().destroy();
        // After destroy, a play message starts no activity.
        push("500", "102");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The stored reseller is removed so that the 604 fetch can be seen to store it again.
        AppController.getInstance().getAppSharedPreferences().edit().remove("responseReseller").commit();
        push("604", "{}");
        idleUntil("the reseller", () -> SharedPreferencesHelper.getReseller() != null);
    }

    @Test
    public void dataMessagesFetchWhatTheyNameAgain() throws Exception {
        // Each row is a message code followed by the preference keys that its fetch must fill
        // again.
        String[][] refetches = {
                {"201", "responseLocalUser"},
                {"202", "responseUserVideos", "availableRecordingSeconds"},
                {"203", "responsePurchasedVods"},
                {"205", "responseLockedChannels"},
                {"600", "responseChannels'"},
                {"601", "responseVods", "responsePurchasedVods", "responseSingleVodsPlans"},
                {"602", "responseRadios"},
                {"603", "epgVersion"},
                {"604", "responseReseller", "responsePlans", "responseSingleVodsPlans", "responseSettings", "responseHelps"},
                {"606", "responseReminder"},
                {"608", "responseUserDevices"},
                {"609", "responseServers", "responseCategories"},
                {"611", "responseServices", "responseChannels'", "responseRadios", "availableRecordingSeconds"}};
        final SharedPreferences stored = AppController.getInstance().getAppSharedPreferences();
        for (final String[] refetch : refetches) {
            for (int i = 1; i < refetch.length; i++) {
                // Keys are removed before the push, so a value left over from an earlier fetch
                // cannot end the wait.
                stored.edit().remove(refetch[i]).commit();
            }
            push(refetch[0], "{}");
            // Waits until every key of the row is stored again; for example, 602 waits for
            // responseRadios alone.
            idleUntil("the fetch of " + refetch[0], () -> {
                for (int i = 1; i < refetch.length; i++) {
                    if (!stored.contains(refetch[i])) {
                        return false;
                    }
                }
                return true;
            });
        }
        // The 603 fetch must have stored the EPG version that the reseller names.
        assertEquals(SharedPreferencesHelper.getReseller().epgSQLiteDatabaseVersion, SharedPreferencesHelper.getEpgVersion());
    }

    // ---- helpers

    /** The latest finished programme of the first channel, which the user may watch again and record. */
    private static TvProgram aired() throws InterruptedException {
        final Channel channel = SharedPreferencesHelper.getChannelById("101");
        // Waits until the guide holds recorded programmes for channel 101, then reloads the first
        // one by id so the full programme is returned.
        idleUntil("the guide", () -> AppController.getInstance().getEpgDatabaseHelper().getRecordedTvProgramsForChannel(channel) != null);
        return AppController.getInstance().getEpgDatabaseHelper().getTvProgramById(
                AppController.getInstance().getEpgDatabaseHelper().getRecordedTvProgramsForChannel(channel).get(0).programId);
    }

    /** Waits for the player's stream and has it prepared: the player then starts it at the position (ms; -1: none). */
    private void assertPlaysFrom(String path, int position) throws InterruptedException {
        final VideoView video = player.findViewById(R.id.player_video_view);
        final String url = server.loadbalancerBase() + "/zalvomex/v1/" + path;
        idleUntil(url, () -> {
            // VideoView keeps its Uri in a private field, so it is read by reflection until it
            // equals the expected URL.
            Uri uri = ReflectionHelpers.getField(video, "mUri");
            return uri != null && url.equals(uri.toString());
        });
        // Stays -1 when the player never calls seekTo, which is how a play with no position is
        // told apart from one with a position.
        final int[] seekedTo = {-1};
        // Calling the player's prepared listener with a MediaPlayer that ignores start and records
        // seekTo shows where playback would begin without any media being decoded.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void start() {
            }

            @Override
            public void seekTo(int msec) {
                seekedTo[0] = msec;
            }
        });
        assertEquals(path, position, seekedTo[0]);
    }

    /** Queues a message for this device on the server, as the operator would, and has it delivered. */
    private void push(String code, String data) throws Exception {
        server.queuePush(Helper.getMacAdress(context()), code, data);
        // Exactly one message must be delivered, so a message left over or one that went missing
        // fails at this point.
        assertEquals(1, PushRelay.deliverPending(context()));
    }
}
