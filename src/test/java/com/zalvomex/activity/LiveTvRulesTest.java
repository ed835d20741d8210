/*
 * Drives the signed-in player from SignedInPlayer with remote keys and checks which stream URL it
 * ends up playing, so each test starts on channel 101 with the playbar hidden. Keys go through
 * key(). Time passes on the paused main looper through idleFor. awaitStream waits for a stream
 * path under the server's load balancer. A test that needs the server to answer differently sets
 * that up before the key that fetches the stream.
 */
package com.zalvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.zalvomex.R;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules that the live TV jobs rest on: the channel list wraps, one channel key moves one channel
 * from an open guide, a stream checker's redirect plays the stream as it is, timeshift only where
 * the channel has it and once a channel is active, and rewinding stops at the start of the archive.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvRulesTest extends SignedInPlayer {

    @Test
    public void channelStepsWrapAroundTheList() throws Exception {
        // Going down from the first channel, 101, must land on the last, 104; going up from there
        // must come back to 101, so both ends of the list wrap.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        awaitStream("channels/104/playlist.m3u8");
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("channels/101/playlist.m3u8");
    }

    @Test
    public void oneChannelKeyFromTheFocusedChannelGuideMovesOneChannel() throws Exception {
        // a remote's key leaves touch mode, so the guide's list takes the focus when it opens
        player.findViewById(R.id.player_video_view).requestFocusFromTouch();
        // DPAD left opens the channel guide; the 500 ms idle lets it open and take the focus
        // before the focus is asserted.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        idleFor(Duration.ofMillis(500));
        assertTrue(player.findViewById(R.id.programs_listview).isFocused());
        // With the guide focused, one channel key must move from 101 to 102 only; the 3 s idle
        // gives any second step time to reach the stream before it is read.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        idleFor(Duration.ofSeconds(3));
        assertEquals(server.loadbalancerBase() + "/zalvomex/v1/channels/102/playlist.m3u8", stream());
    }

    @Test
    public void aChannelWithoutTimeshiftNeitherPausesNorRewinds() throws Exception {
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("channels/102/playlist.m3u8");
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.player_video_view));
        // The video state is read after channel 102 has started, so the pause and rewind keys
        // below must leave it exactly as it is.
        int state = video.getCurrentVideoState();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        idleFor(Duration.ofSeconds(5));
        assertEquals(state, video.getCurrentVideoState());
        // The seekbar keeps progress 1 and the stream stays the live playlist, not a timeshift
        // one, so neither key took effect.
        assertEquals(1, ((SeekBar) player.findViewById(R.id.video_timeshift_seekbar)).getProgress());
        assertEquals(server.loadbalancerBase() + "/zalvomex/v1/channels/102/playlist.m3u8", stream());
    }

    @Test
    public void aStreamCheckRedirectPlaysTheStreamWithoutRefreshingTheToken() throws Exception {
        // Read before the redirect is switched on, so the final assert shows the token was never
        // replaced.
        String token = SharedPreferencesHelper.getToken();
        server.redirectStreams();
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitStream("channels/102/playlist.m3u8");
        // a token refresh and its new stream check would come back from the stand-in within this
        long end = System.currentTimeMillis() + 1000;
        // Both clocks move for about 1 s: the sleep gives the server's answers real time to
        // arrive, and each 10 ms idle lets the main looper handle what has arrived.
        while (System.currentTimeMillis() < end) {
            idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(token, SharedPreferencesHelper.getToken());
    }

    @Test
    public void seekKeysBeforeAnyChannelIsActiveDoNothing() throws Exception {
        // as in a new process before the first channel's stream check has answered
        ReflectionHelpers.setStaticField(FullscreenActivity.class, "activeChannel", null);
        // With activeChannel null, neither seek key may leave the live playlist of 101 for a
        // timeshift stream.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(server.loadbalancerBase() + "/zalvomex/v1/channels/101/playlist.m3u8", stream());
    }

    @Test
    public void rewindingPastTheArchiveStartPlaysItsOldestPoint() throws Exception {
        // a pause of 7 s leaves the seekbar off the 5 s steps of the rewind
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Seven seconds of looper time pass while paused, so playback resumes 7 s behind live.
        idleFor(Duration.ofSeconds(7));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        // 5 s every 160 ms through the 2 h archive take about 4 min
        idleFor(Duration.ofMinutes(10));
        // 7200000 is the 2 h archive in milliseconds, and the path ending in 0 is the oldest point
        // the rewind must stop at rather than go past.
        awaitStream("timeshift/channels/101/7200000/0/playlist.m3u8");
    }
}
