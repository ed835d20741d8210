/*
 * Base for the player tests. Before each test it starts a fresh server, signs the subscriber in,
 * waits for channel 101, skips the instructions and idles 8 s; after each test it closes the
 * server. Subclasses share the server and player fields. They also share the helpers for keys,
 * dialogs, the left menu's rows, the favourites stored on the server, the stream and two-finger
 * gestures. A subclass may override signIn to set up in another way and then call openPlayer
 * itself.
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.domain.content.Category;
import com.zalvomex.domain.content.Channel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.MiddlewareServer;

/**
 * The player as the subscriber sees it once signed in: channel 101 playing, the first-run
 * instructions skipped and the playbar hidden again; with the viewer's keys, gestures and dialogs.
 */
abstract class SignedInPlayer {

    /**
     * Package-private, so subclasses and their overrides can set these.
     */
    MiddlewareServer server;
    FullscreenActivity player;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.startServer();
        openPlayer();
        // the playbar that the channel start shows hides after 8 s
        idleFor(Duration.ofSeconds(8));
    }

    /** Signs the subscriber in, waits for channel 101 and skips the first-run instructions. */
    void openPlayer() throws InterruptedException {
        player = TestSupport.signIn("subscriber", "sub1234").get();
        awaitStream("channels/101/playlist.m3u8");
        player.findViewById(R.id.player_instructions_skip).performClick();
    }

    @After
    public void stopServer() {
        server.close();
    }

    static void idleFor(Duration duration) {
        // The main looper runs paused, so posted work and delays happen only as this moves its
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    void key(int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, empty before one with a message. */
    static String message() {
        // Gives an empty string before any dialog, or for a dialog without a message view, so
        // idleUntil can poll it safely.
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Clicks a button of the dialog shown last and returns its text. */
    static String button(int which) {
        String text = dialog().getButton(which).getText().toString();
        // The text is kept from before the click, since the click may dismiss the dialog.
        dialog().getButton(which).performClick();
        return text;
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly with a null view and id 0, so the listener must not depend
        // on them.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /** The left menu's rows: a category's name, a channel's id, a header's name. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Channel id -1 marks a header row, shown by its name; other channels show their id.
            rows.add(row instanceof Category ? ((Category) row).categoryInfo.categoryName
                    : "-1".equals(((Channel) row).channelId) ? ((Channel) row).channelName : ((Channel) row).channelId);
        }
        return rows;
    }

    String favourites() {
        // Returns the first local user's favoriteChannelsIds from the server's account as JSON
        // text, so tests compare it as a string.
        return server.account("subscriber").getAsJsonArray("localUsers").get(0).getAsJsonObject().get("favoriteChannelsIds").toString();
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    String stream() {
        return TestSupport.stream(player);
    }

    void awaitStream(String path) throws InterruptedException {
        TestSupport.awaitStream(server, player, path);
    }

    /** A two-finger fling, dx pixels to the right (negative: to the left), through onTouchEvent. */
    void twoFingerSwipe(int dx) {
        long down = SystemClock.uptimeMillis();
        // Two fingers 100 px apart vertically, both starting at x 500.
        float[][] start = {{500, 300}, {500, 400}};
        player.onTouchEvent(touch(down, down, MotionEvent.ACTION_DOWN, 1, start));
        // The second finger goes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        player.onTouchEvent(touch(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, start));
        for (int step = 1; step <= 4; step++) {
            // Four moves at 30, 50, 70 and 90 ms; with dx 200, x goes 550, 600, 650, 700.
            float x = 500 + dx * step / 4f;
            player.onTouchEvent(touch(down, down + 10 + step * 20, MotionEvent.ACTION_MOVE, 2, new float[][]{{x, 300}, {x, 400}}));
        }
        float[][] end = {{500 + dx, 300}, {500 + dx, 400}};
        // The second finger lifts, then the first, both at 100 ms and at 500 + dx.
        player.onTouchEvent(touch(down, down + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, end));
        player.onTouchEvent(touch(down, down + 100, MotionEvent.ACTION_UP, 1, end));
    }

    private static MotionEvent touch(long down, long time, int action, int pointers, float[][] xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        // Pointer ids 0 and 1 as fingers, precision 1 on both axes, and zero for meta and button
        // state, device, edge flags, source and flags.
        return MotionEvent.obtain(down, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
