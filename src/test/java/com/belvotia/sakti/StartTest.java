package com.belvotia.sakti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belvotia.sakti.activity.MainPage;
import com.belvotia.sakti.activity.SplashScreen;
import com.belvotia.sakti.dialog.DialogOverlay;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends SaktiTest {

    @Test
    public void introThenUnauthorizedDialog() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Frames follow the clock, so the intro plays out as the test advances it.
        ShadowChoreographer.setPaused(true);
        SplashScreen splash = open(SplashScreen.class, launch);
        TextView version = (TextView) splash.findViewById(R.id.version);
        assertEquals(0f, version.getAlpha(), 0f);
        // The fades end at about 3000 ms, then the checks run: online, then the authorization.
        for (int i = 0; i < 31; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(1f, version.getAlpha(), 0f);
        assertEquals("Sakti version 1.0", version.getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unautorized) + "\n" + app.getString(R.string.exit) + "\n",
                texts(dialog.getWindow().getDecorView()));
        // Exit posts the process's end 1.5 s later: the clock is advanced one frame only.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(VideoPlayerServices.CLOSE_VIDEO, shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The steps behind the check, reached through the callbacks the platform makes (the refused
     * check's dialog stays open behind them).
     */
    @Test
    public void permissionsOverlayConfigTokenThenMainPage() throws Exception {
        final Preference preference = new Preference(app);
        preference.updateTokenType(1);
        String token = preference.legacyToken();
        final SplashScreen splash = open(SplashScreen.class, intent(SplashScreen.class));
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};

        splash.onRequestPermissionsResult(112, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        tryAgain(R.string.permission_rejected);
        splash.onRequestPermissionsResult(112, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The overlay step: Allow opens the platform's settings; a refusal offers to try again.
        ShadowActivity.IntentForResult settings = allowOverlay(splash);
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        tryAgain(R.string.overlay_rejected);
        settings = allowOverlay(splash);

        // Allowed, with the config service unreachable: the config step offers to try again.
        ShadowSettings.setCanDrawOverlays(true);
        System.setProperty("sakti.server", "http://127.0.0.1:1");
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        System.setProperty("sakti.server", server.url());
        tryAgain(R.string.config_failed);

        // Config, then (token type 1) the token service, then the home screen.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertEquals(MainPage.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals(token, preference.legacyToken());
    }

    private ShadowActivity.IntentForResult allowOverlay(SplashScreen splash) {
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay instanceof DialogOverlay && overlay.isShowing());
        overlay.findViewById(R.id.allow).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        return settings;
    }

    /** The showing dialog has the message, Exit and Try again, which is clicked. */
    private void tryAgain(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message) + "\n" + app.getString(R.string.exit) + "\n" + app.getString(R.string.tryagain) + "\n",
                texts(dialog.getWindow().getDecorView()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
