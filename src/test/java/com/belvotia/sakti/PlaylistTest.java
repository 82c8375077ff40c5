/*
 * Exercises the local playlists: MainPlayListDB holds their names, and PlaylistDB holds the
 * entries for each playlist id, through the MainPlaylist and Playlist screens. Rows are driven as
 * a user would, with menu opening a row's popup menu and clicking an item by id, and save filling
 * and submitting the latest dialog. After each action the test compares the shown rows
 * (ListsTest.rows) and the database contents.
 */
package com.belvotia.sakti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belvotia.sakti.activity.MainPlaylist;
import com.belvotia.sakti.activity.Playlist;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.services.MusicPlayerServices;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends SaktiTest {

    /** Taps the row's "more" icon, then the popup menu's item with this id, as a user would. */
    private static void menu(Activity page, View row, int itemId) {
        // The popup menu is attached only once the main looper runs.
        row.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest window on the page's window manager is taken as the popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(page.getWindowManager())).getViews();
        // The popup's ListView is found depth-first through listView.
        ListView items = listView(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // Position and id are both i; the menu dispatches the item at that position.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the menu has no item with this id.
        throw new AssertionError("no such menu item");
    }

    private static ListView listView(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The instanceof check on each pass makes a view that is not a group return null at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Types a title in the latest dialog's field and taps save; returns the dialog. */
    private static Dialog save(int field, String title) {
        // Takes the latest dialog, so it must be the one the preceding click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(title);
        dialog.findViewById(R.id.save).performClick();
        return dialog;
    }

    @Test
    public void playlistsCreateRenameOpenAndDelete() throws Exception {
        MainPlaylist page = open(MainPlaylist.class, intent(MainPlaylist.class));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        page.findViewById(R.id.addPlaylist).performClick();
        // An empty title keeps the dialog open, a new name closes it, and a repeated name keeps it
        // open with the exists toast.
        assertTrue(save(R.id.editTextTitle, "").isShowing());
        assertFalse(save(R.id.editTextTitle, "Road").isShowing());
        page.findViewById(R.id.addPlaylist).performClick();
        assertTrue(save(R.id.editTextTitle, "Road").isShowing());
        assertEquals(app.getString(R.string.dialog_playlist_exists), ShadowToast.getTextOfLatestToast());
        save(R.id.editTextTitle, "Night");
        // The newest playlist is shown first, so Night is above Road; texts ends each line with a
        // newline.
        assertEquals(Arrays.asList("Night\n", "Road\n"), ListsTest.rows(list));

        // The database lists them in the screen's order, so index 0 is Night.
        List<HashMap<String, String>> rows = new MainPlayListDB(app).list();
        int night = Integer.parseInt(rows.get(0).get("id"));
        int road = Integer.parseInt(rows.get(1).get("id"));
        PlaylistDB playlistDB = new PlaylistDB(app);
        // The same video goes into both playlists, so deleting one can be shown to leave the
        // other.
        String[] v = ListsTest.video(server.url(), 0);
        playlistDB.add(road, v[0], v[1], v[3], v[2]);
        playlistDB.add(night, v[0], v[1], v[3], v[2]);

        // Editing row 1 (Road) fills the dialog with its current name; the renamed row keeps its
        // place.
        menu(page, ListsTest.row(list, 1), R.id.edit);
        assertEquals("Road", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextTitle)).getText().toString());
        save(R.id.editTextTitle, "Drive");
        assertEquals(Arrays.asList("Night\n", "Drive\n"), ListsTest.rows(list));

        // Tapping the card opens Playlist with the row's int id and its current name.
        ListsTest.row(list, 1).findViewById(R.id.cardView).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Playlist.class.getName(), started.getComponent().getClassName());
        assertEquals(road, started.getIntExtra("playlistId", 0));
        assertEquals("Drive", started.getStringExtra("playlistName"));

        // Deleting Night also removes its entries (count 0), while Road keeps its one.
        menu(page, ListsTest.row(list, 0), R.id.delete);
        assertEquals(Arrays.asList("Drive\n"), ListsTest.rows(list));
        assertEquals(0, playlistDB.count(night));
        assertEquals(1, playlistDB.count(road));
    }

    @Test
    public void entriesPlayDeleteAndMoveLeaveOtherPlaylists() throws Exception {
        MainPlayListDB mainPlayListDB = new MainPlayListDB(app);
        mainPlayListDB.add(2, "", "Road", "");
        mainPlayListDB.add(2, "", "Night", "");
        // Night was added last and is listed first, so Road is at index 1.
        int road = Integer.parseInt(mainPlayListDB.list().get(1).get("id"));
        int night = Integer.parseInt(mainPlayListDB.list().get(0).get("id"));
        PlaylistDB playlistDB = new PlaylistDB(app);
        String[][] v = new String[3][];
        // Road gets three videos and Night only the first two, so v[1] is in both.
        for (int i = 0; i < 3; i++) {
            v[i] = ListsTest.video(server.url(), i);
            playlistDB.add(road, v[i][0], v[i][1], v[i][3], v[i][2]);
            if (i < 2) playlistDB.add(night, v[i][0], v[i][1], v[i][3], v[i][2]);
        }
        Playlist page = open(Playlist.class, intent(Playlist.class).putExtra("playlistId", road).putExtra("playlistName", "Road"));
        assertEquals("Road", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        // A row shows columns 1 and 3 of its video, each on its own line.
        assertEquals(v[1][1] + "\n" + v[1][3] + "\n", ListsTest.rows(list).get(1));

        page.findViewById(R.id.play).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        // -1 as the default tells a missing extra apart from a real id.
        assertEquals(road, started.getIntExtra("playlist", -1));
        page.findViewById(R.id.playAudio).performClick();
        started = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerServices.PLAY_VIDEO, started.getAction());
        assertEquals(road, started.getIntExtra("playlist", -1));
        assertTrue(started.getBooleanExtra("showPopUp", false));

        // Delete the first entry; move the second to a playlist made in the select dialog.
        menu(page, ListsTest.row(list, 0), R.id.delete);
        // After the delete, row 0 is the former second entry, v[1].
        menu(page, ListsTest.row(list, 0), R.id.move);
        save(R.id.editText, "Night");
        assertEquals(app.getString(R.string.dialog_playlist_exists), ShadowToast.getTextOfLatestToast());
        // A new name creates the playlist and leaves the select dialog, whose row 0 is the newest,
        // Tram.
        Dialog select = save(R.id.editText, "Tram");
        ListsTest.row((RecyclerView) select.findViewById(R.id.recyclerView), 0).performClick();
        assertFalse(select.isShowing());
        // The newest playlist is listed first, so index 0 is Tram.
        int tram = Integer.parseInt(mainPlayListDB.list().get(0).get("id"));
        assertEquals(Arrays.asList(v[2][1] + "\n" + v[2][3] + "\n"), ListsTest.rows(list));
        // Tram holds only the moved v[1], and Night keeps both of its entries, v[1] included.
        assertEquals(Arrays.asList(v[1][0]), playlistDB.playlist(tram, false));
        assertEquals(Arrays.asList(v[0][0], v[1][0]), playlistDB.playlist(night, false));

        // An empty playlist (no extra gives id 0) offers no play buttons.
        Playlist empty = open(Playlist.class, intent(Playlist.class));
        assertEquals(View.GONE, empty.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.playAudio).getVisibility());
    }
}
