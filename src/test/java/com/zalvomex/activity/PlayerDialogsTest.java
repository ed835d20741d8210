/*
 * Checks the player's dialogs on a device in TV mode: the inactivity countdown, the exit question,
 * the content-not-available message, the first-run instructions and a preroll before content. It
 * reuses SignedInPlayer's keys, dialog helpers and stream waits. Its signIn override only sets TV
 * mode and starts the server, so each test opens the player itself once its own setup is ready.
 * The time checks are driven by writing a past wall-clock time into the player's fields.
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.utils.DateTimeParser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Player dialogs of issue 8 (job 10) on an Android TV: inactivity, exit, content not available,
 * the first-run instructions and prerolls. The player tells time by the wall clock, so a test
 * moves the moment of the last key press or of the start back instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogsTest extends SignedInPlayer {

    /** Replaces SignedInPlayer's sign-in with a TV and the server only: each test signs in itself. */
    @Override
    public void signIn() throws Exception {
        // TV mode is set before any activity exists, so the player sees it from its start.
        shadowOf(TestSupport.context().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        server = TestSupport.startServer();
    }

    @Test
    public void inactivityDialogCountsDownStopsPlaybackAndContinueRestartsIt() throws Exception {
        openPlayer();
        // 241 minutes since the last action passes the 240-minute limit the message names; the
        // time-tick broadcast makes the player check at once.
        ReflectionHelpers.setField(player, "lastUserActionTime", System.currentTimeMillis() - DateTimeParser.minutes(241));
        player.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idleUntil("the inactivity dialog", () -> message().startsWith("Нема активност веќе 240 минути. Репродукцијата ќе запре за"));
        // 61 s of looper time runs the countdown out, after which the video view must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(player.getString(R.string.inactive_user_dialog_finished_text), message());
        assertEquals(View.GONE, player.findViewById(R.id.player_video_view).getVisibility());

        // The positive button reads "continue", and clicking it must make playback visible again.
        assertEquals(player.getString(R.string.words_continue), button(AlertDialog.BUTTON_POSITIVE));
        idleUntil("playback again", () -> player.findViewById(R.id.player_video_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backAtTheRootAsksBeforeExiting() throws Exception {
        openPlayer();
        // The first back only hides the playbar and opens no dialog; the second one asks before
        // exiting.
        back();
        assertEquals(View.GONE, player.findViewById(R.id.playbar_main_wrapper).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        back();
        assertEquals(player.getString(R.string.areYouSureExit), message());
        // The negative button keeps the player open, and the positive one, after a third back,
        // finishes it.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(player.isFinishing());
        back();
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aRefusedStreamShowsContentNotAvailable() throws Exception {
        openPlayer();
        // From here the server refuses streams.
        server.refuseStreams();
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        idleUntil("the refusal", () -> player.getString(R.string.channel_not_available).equals(message()));
        // The progress bar must be hidden once the refusal message shows.
        assertEquals(View.GONE, player.findViewById(R.id.player_video_view_progress_bar).getVisibility());
    }

    @Test
    public void instructionsStepThroughAndStayAwayOnlyWhenDeclined() throws Exception {
        ActivityController<FullscreenActivity> controller = TestSupport.signIn("subscriber", "sub1234");
        player = controller.get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_instructions_wrapper).getVisibility());
        assertEquals(player.getString(R.string.swipe_right_text), text(R.id.player_instructions_text));
        // "Next" steps through the texts in this order, and on the last one the button reads
        // "cancel".
        for (int step : new int[]{R.string.swipe_down_text, R.string.swipe_left_text, R.string.swipe_up_text}) {
            player.findViewById(R.id.player_instructions_next).performClick();
            assertEquals(player.getString(step), text(R.id.player_instructions_text));
        }
        assertEquals(player.getString(R.string.words_cancel), text(R.id.player_instructions_next));
        player.findViewById(R.id.player_instructions_next).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.player_instructions_wrapper).getVisibility());

        // After cancel, and after skip, a resume shows the instructions again; only "don't show
        // again" keeps them hidden on later resumes.
        controller.pause().resume();
        player.findViewById(R.id.player_instructions_skip).performClick();
        controller.pause().resume();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_instructions_wrapper).getVisibility());
        player.findViewById(R.id.player_instructions_dont_show_again).performClick();
        controller.pause().resume();
        assertEquals(View.GONE, player.findViewById(R.id.player_instructions_wrapper).getVisibility());
    }

    @Test
    public void aPrerollPlaysBeforeTheContentWhenTheResellerHasOne() throws Exception {
        // The server gets video 201 as a preroll before the player opens.
        server.setPrerolls("201", 30);
        openPlayer();
        // The start time is moved 6 minutes back, so this channel change must play the preroll
        // first.
        ReflectionHelpers.setField(player, "applicationStartTime", System.currentTimeMillis() - DateTimeParser.minutes(6));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("videosondemand/201/playlist.m3u8");
        assertEquals(View.VISIBLE, player.findViewById(R.id.ads_icon).getVisibility());

        // Completing the preroll must start the channel the key asked for, 102, and hide the ads
        // icon.
        shadowOf((VideoView) player.findViewById(R.id.player_video_view)).getOnCompletionListener().onCompletion(null);
        awaitStream("channels/102/playlist.m3u8");
        assertEquals(View.GONE, player.findViewById(R.id.ads_icon).getVisibility());

        // The next channel key must go on to 103.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("channels/103/playlist.m3u8");
    }

    // ---- helpers

    private void back() {
        key(KeyEvent.KEYCODE_BACK);
        // Idles so the key's posted work and any dialog appear before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
