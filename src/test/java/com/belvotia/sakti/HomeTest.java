/*
 * Checks the home screen. Its four lists must be shown and filled from the catalogue, and a
 * feature row without a type must open nothing. The drawer's items follow the features preference,
 * and its exit stops both players. A stale token is renewed both when the home data fails to load
 * and when the server sends an error reply. Offline, a dialog appears whose exit also stops the
 * players. openHome waits until the genre list has an adapter, which the tests take as the home
 * data having loaded.
 */
package com.belvotia.sakti;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.belvotia.sakti.activity.Favorite;
import com.belvotia.sakti.activity.MainPage;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.adapter.AdapterFeatures;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends SaktiTest {

    @Test
    public void homeShowsItsFourSections() throws Exception {
        MainPage page = openHome();
        JSONObject catalogue = catalogue();
        // Parallel arrays: list id, catalogue key and the field holding each entry's shown name;
        // artists show name, the rest title.
        int[] lists = {R.id.recyclerViewTopVideos, R.id.recyclerViewTopPlaylist, R.id.recyclerViewArtists, R.id.recyclerViewGenre};
        String[] kinds = {"videos", "playlists", "artists", "genres"};
        String[] names = {"title", "title", "name", "title"};
        String shown = texts(page.getWindow().getDecorView());
        for (int i = 0; i < lists.length; i++) {
            RecyclerView list = (RecyclerView) page.findViewById(lists[i]);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(catalogue.getJSONArray(kinds[i]).length(), list.getAdapter().getItemCount());
            // Only the first entry's name is looked for, in the text of the whole window.
            assertTrue(shown.contains(catalogue.getJSONArray(kinds[i]).getJSONObject(0).getString(names[i])));
        }

        // A row bound to an entry without a type, in a holder that showed a video, opens nothing.
        RecyclerView top = (RecyclerView) page.findViewById(R.id.recyclerViewTopVideos);
        // One video entry and one untyped entry are bound into the same holder in turn, so the
        // second bind must clear the click left by the first.
        AdapterFeatures adapter = new AdapterFeatures(page, new JSONArray()
                .put(new JSONObject().put("type", "video").put("target", "SKV000101"))
                .put(new JSONObject().put("title", "untyped")), new AdSakti(page));
        AdapterFeatures.ViewHolder holder = adapter.createViewHolder(top, 0);
        adapter.bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.root).performClick();
        assertEquals(ViewVideo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        adapter.bindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.root).performClick();
        // Nothing is started, so the reused holder no longer opens the video page.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Features on (the config's): 9 items, Exit last; off: 5 items, each id its own screen. */
    @Test
    public void drawerFollowsTheFeaturesFlagAndExits() throws Exception {
        Menu menu = drawer(openHome());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.menu_title_features)), titles(menu));
        // With features on, item id 3 opens favourites; with them off, id 1 does, as the lists
        // differ in length.
        menu.performIdentifierAction(3, 0);
        assertEquals(Favorite.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new Preference(app).updateFeatures(false);
        // Home is opened again after the flag changes so the drawer is built from the other title
        // list.
        menu = drawer(openHome());
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.menu_title)), titles(menu));
        menu.performIdentifierAction(1, 0);
        assertEquals(Favorite.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Exit posts the process's end 1.5 s later: the looper is not run after it.
        menu.performIdentifierAction(4, 0);
        assertPlayersStopped();
    }

    /** A bearer the server did not issue: no homePage, so a new token is fetched; a reload works. So does an error reply. */
    @Test
    public void staleTokenIsRenewed() throws Exception {
        final Preference preference = new Preference(app);
        // The wait ends once legacyToken holds anything other than the value set here.
        preference.updateToken("stale", "stale");
        MainPage page = open(MainPage.class, intent(MainPage.class));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !preference.legacyToken().equals("stale");
            }
        });
        // The first load fails with the default error and leaves the genre list without an
        // adapter; openHome then loads fully with the new token.
        assertEquals(app.getString(R.string.default_error), ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) page.findViewById(R.id.recyclerViewGenre)).getAdapter());
        openHome();

        // A reply without data, as an error reply to a stale token, renews the token too.
        final List<String> asked = answering(401, "{\"errors\":[{\"message\":\"Unauthorized\"}]}");
        open(MainPage.class, intent(MainPage.class));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked.contains("/vevo/vevosakti.php");
            }
        });
    }

    @Test
    public void offlineDialogExits() {
        // With no active network the home page shows the offline dialog instead of loading.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainPage page = open(MainPage.class, intent(MainPage.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogOffline && dialog.isShowing());
        // The drawer stays empty while offline.
        assertEquals(0, drawer(page).size());
        // Exit posts the process's end 1.5 s later: the looper is not run after it.
        dialog.findViewById(R.id.exit).performClick();
        assertFalse(dialog.isShowing());
        assertPlayersStopped();
    }

    private MainPage openHome() throws Exception {
        MainPage page = open(MainPage.class, intent(MainPage.class));
        final RecyclerView genres = (RecyclerView) page.findViewById(R.id.recyclerViewGenre);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return genres.getAdapter() != null;
            }
        });
        return page;
    }

    private static Menu drawer(MainPage page) {
        return ((NavigationView) page.findViewById(R.id.navigationView)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void assertPlayersStopped() {
        // The next two started services, in this order: the video player's close, then the music
        // player's stop.
        Intent video = shadowOf(app).getNextStartedService();
        Intent music = shadowOf(app).getNextStartedService();
        assertEquals(VideoPlayerServices.class.getName(), video.getComponent().getClassName());
        assertEquals(VideoPlayerServices.CLOSE_VIDEO, video.getAction());
        assertEquals(MusicPlayerServices.class.getName(), music.getComponent().getClassName());
        assertEquals(MusicPlayerServices.ACTION_STOP, music.getAction());
    }
}
