/*
 * Tests the Setting screen's choice of download folder, its help dialog, the player choice and the
 * token source. pick clicks the change button and returns the intent started for a result, and the
 * test then feeds an answer back through receiveResult, as the platform would. Each test reads a
 * separate Preference on the application to check what the screen stored. The failure paths point
 * the sakti.server property at a closed local port.
 */
package com.belvotia.sakti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvotia.sakti.activity.Setting;
import com.belvotia.sakti.utils.Preference;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends SaktiTest {

    /**
     * Each click queues one started-for-result intent, and this call takes it off the queue.
     */
    private Intent pick(Setting setting) {
        setting.findViewById(R.id.buttonChange).performClick();
        return shadowOf(setting).getNextStartedActivityForResult().intent;
    }

    @Test
    public void downloadFolderFromTheTreeOrTheChooser() throws Exception {
        Preference preference = new Preference(app);
        Setting setting = open(Setting.class, intent(Setting.class));
        TextView folder = (TextView) setting.findViewById(R.id.saveFolder);
        // The field first shows the stored save path.
        assertEquals(preference.getSavePath(), folder.getText().toString());

        Intent tree = pick(setting);
        // When an app can pick a document tree, the screen asks for one.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        Uri music = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");
        // The result carries read and write grant flags, which the screen needs in order to
        // persist its access, as checked below.
        shadowOf(setting).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(music)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(music.toString(), folder.getText().toString());
        assertEquals(music.toString(), preference.getSavePath());
        // getTreeUri being true marks the save path as a tree URI rather than a file path.
        assertTrue(preference.getTreeUri());
        assertEquals(music, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // Where no app picks a tree, the directory chooser does; only a writable folder is kept.
        shadowOf(app).checkActivities(true);
        File writable = new File(app.getFilesDir(), "Sakti");
        writable.mkdirs();
        // First a missing subfolder, then the writable folder itself: the first is refused with a
        // toast, and the second is kept.
        for (String path : new String[]{writable.getPath() + "/missing", writable.getPath()}) {
            Intent chooser = pick(setting);
            assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
            // The chooser opens on the app's config and shows a folder to confirm.
            Activity dirs = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
            assertTrue(texts(dirs.getWindow().getDecorView()).contains("Confirm\n"));
            shadowOf(setting).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                    new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, path));
        }
        assertTrue(ShadowToast.showedToast(setting.getString(R.string.setting_writable_failed, writable.getPath() + "/missing")));
        assertEquals(writable.getPath(), folder.getText().toString());
        assertEquals(writable.getPath(), preference.getSavePath());
        // A plain folder path clears the tree flag.
        assertFalse(preference.getTreeUri());
    }

    @Test
    public void helpPlayerAndTokenSource() throws Exception {
        final Preference preference = new Preference(app);
        Setting setting = open(Setting.class, intent(Setting.class));
        setting.findViewById(R.id.buttonHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog opens with the SAF title, and its OK button dismisses it.
        assertTrue(texts(help.getWindow().getDecorView()).startsWith(setting.getString(R.string.setting_saf_title)));
        help.findViewById(R.id.ok).performClick();
        assertFalse(help.isShowing());

        assertTrue(((RadioButton) setting.findViewById(R.id.videoActivity)).isChecked());
        setting.findViewById(R.id.audioPopUp).performClick();
        // audioPopUp is stored as 2, and reopening the screen shows that it reads back the stored
        // choice.
        assertEquals(2, preference.getVideoPlayer());
        setting = open(Setting.class, intent(Setting.class));
        assertTrue(((RadioButton) setting.findViewById(R.id.audioPopUp)).isChecked());

        // Each source hands out a new token; the source is kept only when it answers.
        final int[] sources = {R.id.network, R.id.us};
        final String[] names = {setting.getString(R.string.setting_network), setting.getString(R.string.setting_us)};
        for (int i = 0; i < 2; i++) {
            // The token is read before the click so the wait can see it replaced.
            final String token = preference.legacyToken();
            final int type = 1 - i;
            setting.findViewById(sources[i]).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return preference.tokenType() == type && !preference.legacyToken().equals(token);
                }
            });
            assertTrue(ShadowToast.showedToast(setting.getString(R.string.setting_update_token_success, names[i])));
        }
        final String token = preference.legacyToken();
        // Port 1 on the loopback address refuses connections, so the network request fails.
        System.setProperty("sakti.server", "http://127.0.0.1:1");
        setting.findViewById(R.id.network).performClick();
        final String failed = setting.getString(R.string.setting_update_token_failed, names[0]);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(failed);
            }
        });
        // After the failure the earlier source (us, type 0) stays stored and checked, and the
        // token is unchanged.
        assertEquals(0, preference.tokenType());
        assertTrue(((RadioButton) setting.findViewById(R.id.us)).isChecked());
        assertEquals(token, preference.legacyToken());
    }
}
