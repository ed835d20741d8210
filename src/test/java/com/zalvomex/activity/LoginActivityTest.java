/*
 * Checks sign-in through LoginActivity against a MiddlewareServer started fresh for every test. A
 * good sign-in reaches FullscreenActivity playing channel 101 with a signed authorization header.
 * A wrong password keeps the form and shows the server's error. A stored session skips the form. A
 * session ended while the player was stopped sends the player back to login. TestSupport fills the
 * form and does the waiting, and SharedPreferencesHelper holds the stored user and token that the
 * tests read.
 */
package com.zalvomex.activity;

import static com.zalvomex.TestSupport.idleUntil;
import static com.zalvomex.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.utils.SharedPreferencesHelper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MiddlewareServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * One server per test; tearDown closes it, so each test starts with its own.
     */
    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void signingInPlaysTheFirstChannelWithTheTokenHeaders() throws Exception {
        // FullscreenActivity passes the headers through setVideoURI(Uri, Map), which Robolectric's
        // VideoView shadow does not record: the view's own fields hold them.
        final VideoView videoView = signIn("subscriber", "sub1234").get().findViewById(R.id.player_video_view);
        // mUri stays null until the player sets its first stream, so this waits for exactly that
        // moment.
        idleUntil("the first channel's stream", () -> ReflectionHelpers.getField(videoView, "mUri") != null);

        Uri uri = ReflectionHelpers.getField(videoView, "mUri");
        assertEquals(server.loadbalancerBase() + "/zalvomex/v1/channels/101/playlist.m3u8", uri.toString());
        String authorization = ReflectionHelpers.<Map<String, String>>getField(videoView, "mHeaders").get("authorization");
        // The header holds "TokenUser ", then the signed part up to ";Secret"; that part uses '~'
        // where Base64 has '+', so the '+' is restored before decoding.
        String signed = authorization.substring("TokenUser ".length(), authorization.indexOf(";Secret")).replace('~', '+');
        // The decoded text must begin with the stored token, which ties the header to this
        // session.
        assertTrue(new String(Base64.decode(signed, Base64.DEFAULT)).startsWith(SharedPreferencesHelper.getToken()));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndKeepsTheForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.submitLogin(login, "subscriber", "wrong");
        idleUntil("an alert", () -> ShadowDialog.getLatestDialog() != null);

        Dialog alert = ShadowDialog.getLatestDialog();
        // E601 is the string the form must show for this answer; not finishing, starting no next
        // activity and storing no user show that the form stayed.
        assertEquals(login.getString(R.string.E601), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(SharedPreferencesHelper.getUser());
    }

    @Test
    public void aStoredSessionOpensThePlayerWithoutTheForm() throws Exception {
        // Signing in and then tearing the player down leaves a stored session behind for the next
        // LoginActivity.
        signIn("subscriber", "sub1234").pause().stop().destroy();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity finishes during setup without inflating the form and starts
        // FullscreenActivity, which must itself stay open when built with that intent.
        assertTrue(login.isFinishing());
        assertNull(login.findViewById(R.id.login_username));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(FullscreenActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void aPlayerResumedAfterTheSessionEndedOnlyOpensTheLoginScreen() throws Exception {
        ActivityController<FullscreenActivity> player = signIn("subscriber", "sub1234").pause().stop();
        // The session ends while the player is stopped, before it comes back to the front.
        SharedPreferencesHelper.logoutUser(player.get());
        // The dialog count before resuming: the resumed player must open login without showing any
        // new dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        player.restart().resume();
        assertTrue(player.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(player.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
