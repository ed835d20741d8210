/*
 * Exercises live TV from a signed-in player: channel switching, the channel list, a channel's
 * guide, the guide grid and timeshift. Input goes through the player's key handler, views and
 * dialogs as a remote or touch would. Each step waits for the stream URL, list contents or server
 * record that proves it. The seeded channels are 101 to 104, so rows, positions and URLs are
 * checked by those ids.
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.zalvomex.R;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.EpgSmallItemModel;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.domain.reseller.Setting;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Live TV jobs of issue 8 (1 to 5), each driven from the signed-in player with the remote's keys,
 * gestures and clicks, against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvJobsTest extends SignedInPlayer {

    @Test
    public void changingTheChannelPlaysItsStreamAndShowsItInThePlaybar() throws Exception {
        // Channel up from the starting channel 101 plays 102.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("channels/102/playlist.m3u8");
        assertEquals("Сити ТВ", text(R.id.playbar_channel_name));

        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        awaitStream("channels/101/playlist.m3u8");

        // A two-finger swipe of -400 moves to the next channel, as channel up does.
        twoFingerSwipe(-400);
        awaitStream("channels/102/playlist.m3u8");

        // Digits 0 then 4 pick channel 104 by its number.
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_4);
        awaitStream("channels/104/playlist.m3u8");
        assertEquals("Кидс Планет", text(R.id.playbar_channel_name));

        // LAST_CHANNEL goes back to the channel before 104, which was 102.
        key(KeyEvent.KEYCODE_LAST_CHANNEL);
        awaitStream("channels/102/playlist.m3u8");
    }

    @Test
    public void theChannelListPlaysAChannelAndKeepsFavouritesAndPositionsOnTheServer() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ListView list = player.findViewById(R.id.chanels_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list opens on categories: favourites, three seeded categories and all.
        assertEquals(Arrays.asList(player.getString(R.string.favorites), "Вести", "Спорт", "Деца", player.getString(R.string.all)), rows(list));

        list.performItemClick(null, 0, 0);
        // Inside a category, the first row is a header that leads back, followed by the channels;
        // at first favourites holds only 101.
        assertEquals(Arrays.asList(player.getString(R.string.favorites), "101"), rows(list));
        list.performItemClick(null, 0, 0);
        // Back to the categories, then row 4 opens all channels.
        list.performItemClick(null, 4, 0);
        assertEquals(Arrays.asList(player.getString(R.string.all), "101", "102", "103", "104"), rows(list));
        // Row 2 is 102, because row 0 is the header.
        list.performItemClick(null, 2, 0);
        awaitStream("channels/102/playlist.m3u8");

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Row 3 is 103. The positive button of the long-press dialog toggles the favourite: it
        // adds 103 here and removes 101 below.
        longPress(list, 3);
        button(AlertDialog.BUTTON_POSITIVE);
        // Both the server's favourites and the row's own flag must change.
        idleUntil("103 among the favourites", () -> favourites().contains("\"103\"") && ((Channel) list.getItemAtPosition(3)).isFavorite);
        longPress(list, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("101 out of the favourites", () -> !favourites().contains("\"101\"") && !((Channel) list.getItemAtPosition(1)).isFavorite);

        longPress(list, 1);
        // The negative button opens the position dialog instead.
        button(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog positionDialog = dialog();
        EditText position = positionDialog.findViewById(R.id.alert_pin_edittext);
        position.setText("2");
        positionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Position 2 is held by 102, so the reply names that channel.
        assertEquals("Сити ТВ " + player.getString(R.string.position_taken_text), message());
        position.setText("x");
        positionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Text that is not a whole number is refused before any request is sent.
        assertEquals(player.getString(R.string.enter_valid_number_text), message());
        position.setText("7");
        // Position 7 is free, so the list goes back to the categories, and under all, 101 now
        // comes after 104.
        positionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the categories again", () -> list.getItemAtPosition(0) instanceof Category);
        list.performItemClick(null, 4, 0);
        assertEquals(Arrays.asList(player.getString(R.string.all), "102", "103", "104", "101"), rows(list));
        // The server keeps the position as text under the channel id.
        assertEquals("7", server.account("subscriber").getAsJsonObject("positions").get("101").getAsString());
    }

    @Test
    public void theChannelsEpgPlaysAnEndedProgrammeRecordsItAndSetsAReminder() throws Exception {
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ListView list = player.findViewById(R.id.programs_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Compared with the current time, ended keeps the last row that has ended and future the
        // first row not yet started; rows with no programme id are headers.
        long now = System.currentTimeMillis();
        int ended = -1, future = -1, headers = 0;
        for (int i = 0; i < list.getCount(); i++) {
            TvProgram programme = (TvProgram) list.getItemAtPosition(i);
            if (programme.programId == null) {
                headers++;
            } else if (programme.endDateTime < now) {
                ended = i;
            } else if (future < 0 && programme.startDateTime > now) {
                future = i;
            }
        }
        assertTrue(headers > 0);
        String endedId = ((TvProgram) list.getItemAtPosition(ended)).programId;
        String futureId = ((TvProgram) list.getItemAtPosition(future)).programId;

        list.performItemClick(null, ended, 0);
        // On an ended programme the negative button plays it from the archive, and the positive
        // button records it.
        button(AlertDialog.BUTTON_NEGATIVE);
        awaitStream("tvprograms/" + endedId + "/playlist.m3u8");

        list.performItemClick(null, ended, 0);
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("the recording", () -> server.account("subscriber").get("userVideos").toString().contains(endedId));

        list.performItemClick(null, future, 0);
        // On a future programme the positive button sets a reminder, both on the server and in
        // local storage.
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("the reminder", () -> server.account("subscriber").get("reminders").toString().contains(futureId)
                && SharedPreferencesHelper.isInReminders(futureId));
        list.performItemClick(null, future, 0);
        // Once the reminder is set, the same button is labelled for removal, and pressing it
        // empties the server's reminders.
        assertEquals(player.getString(R.string.remove_from_reminder), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("no reminder", () -> server.account("subscriber").getAsJsonArray("reminders").size() == 0);
    }

    @Test
    public void theEpgGridShowsEveryChannelAndPlaysOrSchedulesItsProgrammes() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        GridView menu = player.findViewById(R.id.top_menu_gridview);
        for (int i = 0; i < menu.getCount(); i++) {
            if ("epg".equals(((Setting) menu.getItemAtPosition(i)).tag)) {
                // Clicks the item tagged epg; the loop carries on after it.
                menu.performItemClick(null, i, 0);
            }
        }
        GridView header = player.findViewById(R.id.epg_header_gridview);
        GridView grid = player.findViewById(R.id.epg_gridview);
        // 16 cells are four channels by four columns: the channel, then now, next and later,
        // matching the header row of an empty title and three words.
        idleUntil("the grid", () -> grid.getAdapter() != null && grid.getCount() == 16);
        assertEquals(Arrays.asList("", player.getString(R.string.words_now), player.getString(R.string.words_next), player.getString(R.string.words_later)),
                Arrays.asList(header.getItemAtPosition(0), header.getItemAtPosition(1), header.getItemAtPosition(2), header.getItemAtPosition(3)));
        String next = ((EpgSmallItemModel) grid.getItemAtPosition(2)).program.programId;
        String later = ((EpgSmallItemModel) grid.getItemAtPosition(3)).program.programId;

        grid.performItemClick(null, 2, 0);
        // Positive on the next programme sets a reminder; negative on the later one records it.
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("the reminder", () -> server.account("subscriber").get("reminders").toString().contains(next));
        grid.performItemClick(null, 3, 0);
        button(AlertDialog.BUTTON_NEGATIVE);
        idleUntil("the recording", () -> server.account("subscriber").get("userVideos").toString().contains(later));

        // Index 4 + 1 is row 1, column 1: the second channel's current programme, which plays
        // channel 102.
        grid.performItemClick(null, 4 + 1, 0);
        awaitStream("channels/102/playlist.m3u8");
    }

    @Test
    public void timeshiftPausesSeeksResumesAndReturnsToLive() throws Exception {
        SeekBar seekbar = player.findViewById(R.id.video_timeshift_seekbar);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.player_video_view));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        idleFor(Duration.ofSeconds(10));
        // The seekbar counts seconds in a 7200-second window with live at the end, so a 10 s pause
        // leaves it at 7190.
        assertEquals(7200 - 10, seekbar.getProgress());
        // A set-top box resumes a short pause in the paused stream itself.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        // four steps of 5 s, one every 160 ms
        idleFor(Duration.ofMillis(3 * 160 + 80));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The 10 s pause plus 20 s of rewind puts playback 30 s behind live, which is 30000 ms in
        // the URL.
        awaitStream("timeshift/channels/101/30000/0/playlist.m3u8");

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekbar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekbar);
        // 7200 - 120 is 120 s behind live, hence 120000 in the URL.
        seekbar.setProgress(7200 - 120);
        drag.onStopTrackingTouch(seekbar);
        awaitStream("timeshift/channels/101/120000/0/playlist.m3u8");

        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        idleFor(Duration.ofSeconds(10));
        // Fast forward for 10 s catches up and goes back to the live stream.
        awaitStream("channels/101/playlist.m3u8");
    }
}
