/*
 * Stand-in of the device for the README's start command (not a test of the app): it starts the
 * stand-in of the remote services, points the app at it (system property sakti.server), launches
 * the activity that the manifest's launcher intent names under Robolectric, and prints the texts
 * that the screen and any dialog show each time they change, for twenty seconds of the app's clock.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import remote.RemoteServices;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RemoteServices server = RemoteServices.start();
        System.setProperty("sakti.server", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Launcher intent opens " + screen.getSimpleName());
            // Frames follow the clock, so the intro's animations play out step by step.
            ShadowChoreographer.setPaused(true);
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

            String shown = "";
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // Network replies arrive on other threads and are posted back to the main looper.
                Thread.sleep(10);
                StringBuilder now = new StringBuilder("Screen " + activity.getClass().getSimpleName() + ":");
                texts(activity.getWindow().getDecorView(), now);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    now.append("\nDialog:");
                    texts(dialog.getWindow().getDecorView(), now);
                }
                if (!now.toString().equals(shown)) {
                    shown = now.toString();
                    System.out.println("[" + (i + 1) * 100 + " ms] " + shown);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
