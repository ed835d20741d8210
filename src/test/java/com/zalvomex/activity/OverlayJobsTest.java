/*
 * Checks the top-menu overlays of the signed-in player (help, DVR, My Videos and radios) against a
 * fresh MiddlewareServer for each test. Each test signs in through signIn(), which waits for
 * channel 101 and skips the instructions, then opens an overlay with openMenu(). Rows are read by
 * building each adapter view through rows(), and dialogs are answered through button(). Results
 * are checked on three sides: the views, the state stored by SharedPreferencesHelper, and the
 * server's account JSON read by recordings().
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.application.AppController;
import com.zalvomex.background.VolleyTasks;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.Channel;
import com.zalvomex.domain.content.Radio;
import com.zalvomex.domain.content.TvProgram;
import com.zalvomex.utils.Constants.RemoteButtons;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.MiddlewareServer;

/**
 * Overlay jobs of issue 8 (6 to 9): DVR, My Videos, radios and help, opened from the signed-in
 * player's top menu against the middleware stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {

    private MiddlewareServer server;
    /**
     * Set by signIn(); every helper below reads its views from it, so signIn must run first in
     * each test.
     */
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
    public void helpListsTheResellersQuestionsAndAnswers() throws Exception {
        signIn();
        openMenu("help");
        assertEquals(View.VISIBLE, player.findViewById(R.id.help_listview_wrapper).getVisibility());
        // rows() joins each question and its answer with " | "; the list must hold these exact
        // texts in this order.
        assertEquals(List.of("Како да го сменам каналот? | Користете ги копчињата горе и долу или внесете го бројот на каналот.",
                "Како да снимам емисија? | Отворете го ЕПГ, изберете емисија и притиснете Сними.",
                "Верзија | Верзија на апликацијата 1.0"), rows(R.id.help_listview, R.id.item_help_question, R.id.item_help_answer));
    }

    @Test
    public void dvrListsRecordableChannelsAndTheirPastProgrammesToRecordOrPlay() throws Exception {
        signIn();
        // no recordings stored yet, as before their first fetch answers
        SharedPreferencesHelper.removeUserVideos();
        openMenu("programList");
        // Only the recordable channels appear in the DVR grid, in this order.
        assertEquals(List.of("Њуз Еден", "Сити ТВ"), rows(R.id.channels_gridview, R.id.item_radio_name));
        // dvr() opens channel 101, and position 0 is taken as its latest programme, which must
        // already have ended.
        TvProgram latest = (TvProgram) dvr().getItemAtPosition(0);
        assertEquals("Њуз Еден", text(R.id.programs_in_dvr_channel_name));
        assertTrue(latest.endDateTime < System.currentTimeMillis());

        // The positive button reads "add" while the programme is not recorded; clicking it stores
        // the recording on the server and on the device, and the wait checks both.
        assertEquals(player.getString(R.string.addToMyVideos), dvrProgramme(latest, AlertDialog.BUTTON_POSITIVE));
        idleUntil("the recording", () -> recordings().contains(latest.programId) && SharedPreferencesHelper.isInUserVideos(latest.programId) != null);
        // dvrRow builds the row anew, so the recording mark shows the current state.
        assertEquals(View.VISIBLE, dvrRow(latest).findViewById(R.id.item_right_epg_recording).getVisibility());
        // The same button now reads "remove", and after the click both sides are empty again; the
        // negative button then plays the programme from tvprograms.
        assertEquals(player.getString(R.string.remove_from_my_videos), dvrProgramme(latest, AlertDialog.BUTTON_POSITIVE));
        idleUntil("the recording gone", () -> recordings().isEmpty() && SharedPreferencesHelper.isInUserVideos(latest.programId) == null);
        assertEquals(player.getString(R.string.words_play), dvrProgramme(latest, AlertDialog.BUTTON_NEGATIVE));
        awaitStream("tvprograms/" + latest.programId + "/playlist.m3u8");
    }

    @Test
    public void myVideosShowsTheQuotaAndPlaysContinuesAndDeletesRecordingsAndPlaysCategoryVideos() throws Exception {
        signIn();
        TvProgram hour = null;
        // Walks the recorded programmes of 101 and keeps the last one lasting exactly 3600000 ms;
        // if none does, hour stays null.
        for (TvProgram programme : AppController.getInstance().getEpgDatabaseHelper().getRecordedTvProgramsForChannel(SharedPreferencesHelper.getChannelById("101"))) {
            hour = programme.endDateTime - programme.startDateTime == 3600000 ? programme : hour;
        }
        VolleyTasks.addTvProgramToMyVideos(-1, player, hour);
        // A 36000 s quota minus the 3600 s recording leaves 32400 s, which the wait compares
        // exactly.
        idleUntil("the recording", () -> SharedPreferencesHelper.getAvailableRecordingSeconds() == 36000 - 3600);
        openMenu("myVideos");
        assertEquals(List.of(player.getString(R.string.my_videos), "Серии"), rows(R.id.user_videos_categories_gridview, R.id.item_vod_title));
        TestSupport.clickItem(player.findViewById(R.id.user_videos_categories_gridview), item -> ((Category) item).categoryId, "-3");
        // 3600 s used of 36000 s is 10 %, and the 32400 s left are 9 hours 0 minutes in the label.
        assertEquals(10, ((ProgressBar) player.findViewById(R.id.my_videos_remainSecondsProgressBar)).getProgress());
        assertEquals("Преостанато време за снимање: 9 часа 0 минути", text(R.id.my_videos_remainSeconds));
        assertEquals(List.of(hour.title), rows(R.id.user_videos_listview, R.id.item_my_videos_programTitle));
        ListView recordings = player.findViewById(R.id.user_videos_listview);
        recordings.performItemClick(null, 0, 0);
        awaitStream("uservideostore/" + hour.programId + "/playlist.m3u8");

        ((VideoView) player.findViewById(R.id.player_video_view)).seekTo(120000);
        key(RemoteButtons.LIVE);
        awaitStream("channels/101/playlist.m3u8");
        idleUntil("the watched position", () -> SharedPreferencesHelper.getUserVideo().get(0).watchedToPosition == 120000);
        // playRecording returns the button's text with the start position: the positive button
        // starts at 0 and the negative one continues at 120000.
        assertEquals("Од почеток at 0", playRecording(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Продолжи at 120000", playRecording(AlertDialog.BUTTON_NEGATIVE));

        myVideos("-3");
        // The listener is called directly on the first row; the positive button of its dialog
        // deletes the recording on the server and on the device.
        recordings.getOnItemLongClickListener().onItemLongClick(recordings, null, 0, 0);
        button(AlertDialog.BUTTON_POSITIVE);
        idleUntil("the recording gone", () -> recordings().isEmpty() && SharedPreferencesHelper.getUserVideo().isEmpty());

        myVideos("6");
        // Category 6 holds one video-on-demand title, and clicking it must play
        // videosondemand/202.
        assertEquals(List.of("Градски светла"), rows(R.id.user_videos_vod_gridview, R.id.item_vod_title));
        ((AdapterView<?>) player.findViewById(R.id.user_videos_vod_gridview)).performItemClick(null, 0, 0);
        awaitStream("videosondemand/202/playlist.m3u8");
    }

    @Test
    public void myVideosSaysWhenThereIsNothingToPlayYet() throws Exception {
        signIn();
        myVideos("-3");
        // With no recordings yet, category -3 shows a dialog instead of a list.
        assertEquals(player.getString(R.string.video_list_empty_text), TestSupport.dialogMessage());

        // The programme on air can be recorded but has not ended, so playing it must show the
        // not-ended message.
        TvProgram onAir = AppController.getInstance().getEpgDatabaseHelper().getCurrentTvProgramForChannel("101");
        VolleyTasks.addTvProgramToMyVideos(-1, player, onAir);
        idleUntil("the recording", () -> SharedPreferencesHelper.isInUserVideos(onAir.programId) != null);
        myVideos("-3");
        ((AdapterView<?>) player.findViewById(R.id.user_videos_listview)).performItemClick(null, 0, 0);
        assertTrue(TestSupport.dialogMessage().startsWith(player.getString(R.string.video_not_ended_text)));
    }

    @Test
    public void radiosGridPlaysTheChosenRadioWithItsNameAndLogo() throws Exception {
        String stream = server.filesBase() + "/radio/radio-301.wav";
        // Gives the shadow player a known 1 h duration for this URL, so preparing the radio stream
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        List<MediaPlayer> radios = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the wait can require exactly one, and
        // that it is playing.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> radios.add(mediaPlayer));
        signIn();
        openMenu("radios");
        assertEquals(List.of("Радио Центар", "Бран ФМ", "Класик 88"), rows(R.id.radios_gridview, R.id.item_radio_name));
        TestSupport.clickItem(player.findViewById(R.id.radios_gridview), item -> ((Radio) item).radioId, "301");
        idleUntil("the radio playing", () -> radios.size() == 1 && radios.get(0).isPlaying());
        // The single player's data source must be the chosen radio's file on the server.
        assertEquals(DataSource.toDataSource(stream), shadowOf(radios.get(0)).getDataSource());
        assertEquals(View.VISIBLE, player.findViewById(R.id.radio_wrapper).getVisibility());
        assertEquals("Радио Центар", text(R.id.radio_name));
        // Picasso hands over its results in batches every 200 ms of the (paused) clock
        idleUntil("the radio's logo", () -> {
            // Each poll moves the paused clock 100 ms, so a batch falls due within two polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) player.findViewById(R.id.radio_icon)).getDrawable() != null;
        });
    }

    @Test
    public void withoutRadiosTheMenuSaysSo() throws Exception {
        // The server now lists no radios, so the menu must show a dialog and keep the grid hidden.
        server.removeRadios();
        signIn();
        openMenu("radios");
        assertEquals(player.getString(R.string.no_radios_text), TestSupport.dialogMessage());
        assertEquals(View.GONE, player.findViewById(R.id.radios_gridview_wrapper).getVisibility());
    }

    // ---- helpers

    /** The DVR's programmes of channel 101, opened from the top menu unless they are shown. */
    private AdapterView<?> dvr() {
        // Navigates only while the list is hidden, so repeated calls keep using the list already
        // shown.
        if (player.findViewById(R.id.programs_in_dvr_wrapper).getVisibility() != View.VISIBLE) {
            openMenu("programList");
            TestSupport.clickItem(player.findViewById(R.id.channels_gridview), item -> ((Channel) item).channelId, "101");
        }
        return player.findViewById(R.id.programs_in_dvr_listview);
    }

    private View dvrRow(TvProgram programme) {
        AdapterView<?> programmes = dvr();
        int i = 0;
        // Linear search by programId; the programme must be in the list, or the search runs off
        // its end.
        while (!programme.programId.equals(((TvProgram) programmes.getItemAtPosition(i)).programId)) {
            i++;
        }
        // Builds the row from the adapter with no view to reuse, so it reflects the current data.
        return programmes.getAdapter().getView(i, null, programmes);
    }

    /** Clicks the programme in the DVR and a button of its dialog; returns the button's text. */
    private String dvrProgramme(TvProgram programme, int which) {
        // Clicks the row whose programId matches, then the chosen button of the dialog it opens.
        TestSupport.clickItem(dvr(), item -> ((TvProgram) item).programId, programme.programId);
        return button(which);
    }

    private void myVideos(String categoryId) {
        openMenu("myVideos");
        TestSupport.clickItem(player.findViewById(R.id.user_videos_categories_gridview), item -> ((Category) item).categoryId, categoryId);
    }

    /**
     * Plays the first recording with a button of its dialog, as far as the prepared player, and goes
     * back to live. Returns the button's text and where the player starts.
     */
    private String playRecording(int which) throws Exception {
        myVideos("-3");
        ((AdapterView<?>) player.findViewById(R.id.user_videos_listview)).performItemClick(null, 0, 0);
        String text = button(which);
        // Waits until the player's stream is a user video store URL.
        idleUntil("the recording's stream", () -> stream().contains("/uservideostore/"));
        // The prepared listener needs a real MediaPlayer: this one gets a 1 h media info and is
        // prepared, then handed to the video view's listener, so its position shows where playback
        // was set to start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("recording"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MediaPlayer prepared = new MediaPlayer();
        prepared.setDataSource("recording");
        prepared.prepare();
        shadowOf((VideoView) player.findViewById(R.id.player_video_view)).getOnPreparedListener().onPrepared(prepared);
        // Idles so work the listener posted, such as a seek, runs before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        text += " at " + prepared.getCurrentPosition();
        // Going live again leaves channel 101 playing for the next call.
        key(RemoteButtons.LIVE);
        awaitStream("channels/101/playlist.m3u8");
        return text;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Clicks a button of the dialog shown last and returns its text. */
    private String button(int which) {
        // The text is read before the click, since the click may dismiss the dialog.
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        String text = button.getText().toString();
        button.performClick();
        return text;
    }

    /** The programme ids of the user's recordings on the server. */
    private List<String> recordings() {
        List<String> ids = new ArrayList<>();
        // Each userVideos entry in the subscriber's account holds a userVideoStore with the
        // programId.
        for (JsonElement video : server.account("subscriber").getAsJsonArray("userVideos")) {
            ids.add(video.getAsJsonObject().getAsJsonObject("userVideoStore").get("programId").getAsString());
        }
        return ids;
    }

    private void signIn() throws InterruptedException {
        player = TestSupport.signIn("subscriber", "sub1234").get();
        awaitStream("channels/101/playlist.m3u8");
        // Skips the first-run instructions so they do not cover the overlays.
        player.findViewById(R.id.player_instructions_skip).performClick();
    }

    /** DPAD down until the top menu is shown, then OK on the item with this tag. */
    private void openMenu(String tag) {
        View menu = player.findViewById(R.id.top_menu_gridview);
        // At most three presses; if the menu is still hidden, the assert fails instead of the loop
        // going on.
        for (int i = 0; i < 3 && menu.getVisibility() != View.VISIBLE; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
        TestSupport.openMenuItem(player, tag);
    }

    private void key(int keyCode) {
        // Sends down and then up, as a remote does.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The texts of each row of a list or grid, joined by " | ". */
    private List<String> rows(int listId, int... textIds) {
        AdapterView<?> list = player.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passes null as the view to reuse, so every row is bound from the adapter, whether it
            // is on screen or not.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            for (int id : textIds) {
                // The separator goes only between texts, so a single text id gives the bare text.
                texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(texts.toString());
        }
        return rows;
    }

    private String stream() {
        return TestSupport.stream(player);
    }

    private void awaitStream(String path) throws InterruptedException {
        TestSupport.awaitStream(server, player, path);
    }
}
