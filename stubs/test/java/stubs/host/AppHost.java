/*
 * The host of the README's start command: Robolectric stands in for the TV box. It starts the
 * middleware stand-in with its seed data, points the app's server setting at it, opens the
 * launcher activity, signs in with -Dusername and -Dpassword and saves a PNG of each screen it
 * reaches under target/screens/. Its name keeps it out of the normal test run.
 */
package stubs.host;

import static com.zalvomex.TestSupport.idleUntil;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zalvomex.R;
import com.zalvomex.TestSupport;
import com.zalvomex.activity.FullscreenActivity;
import com.zalvomex.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.MiddlewareServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        MiddlewareServer server = TestSupport.startServer();
        try {
            System.out.println("middleware stand-in: " + server.coreBase() + " and " + server.loadbalancerBase());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            save(login, "1-login");
            TestSupport.submitLogin(login, System.getProperty("username", ""), System.getProperty("password", ""));
            idleUntil("the player or the server's message", () -> login.isFinishing() || ShadowDialog.getLatestDialog() != null);
            if (!login.isFinishing()) {
                save(login, "2-login-message");
                fail(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            }
            FullscreenActivity player = Robolectric.buildActivity(FullscreenActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            final View videoView = player.findViewById(R.id.player_video_view);
            idleUntil("the first channel's stream", () -> ReflectionHelpers.getField(videoView, "mUri") != null);
            System.out.println("playing " + ReflectionHelpers.getField(videoView, "mUri"));
            save(player, "3-player");
        } finally {
            server.close();
        }
    }

    /**
     * Draws the activity's window and, over it in the middle, the dialog on screen, if any.
     */
    private static void save(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
