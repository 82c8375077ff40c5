/*
 * Robolectric tests of the video page, which is opened by a catalogue video's id and checked once
 * its history row or error view appears. They cover the title, artist and format texts, the
 * related list and the stored history row; favourites and the playlist dialog; the option menu,
 * whose first button's target depends on the video player preference; the download and share
 * dialogs; a failed reply that renews a stale token; and a run with features off that shows the
 * rate prompt.
 */
package com.belvotia.sakti;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.database.FavoriteDB;
import com.belvotia.sakti.database.HistoryDB;
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.FloatingActionButton;
import com.belvotia.sakti.utils.FloatingActionMenu;
import com.belvotia.sakti.utils.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewVideoTest extends SaktiTest {

    /** Opens the page as the lists do (extra "videoId"); waits for its history row or its error view. */
    private ViewVideo openVideo(int index) throws Exception {
        // Each test passes its own catalogue index from 0 to 3, and the intent carries only this
        // id.
        String id = catalogue().getJSONArray("videos").getJSONObject(index).getString("id");
        final ViewVideo page = open(ViewVideo.class, intent(ViewVideo.class).putExtra("videoId", id));
        // The page fills in after a reply, so asserting before this wait could see it empty; the
        // error view ends the wait so a failed load does not hang.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new HistoryDB reads the stored rows, and any row counts, so this relies on
                // history being empty when the test starts.
                return new HistoryDB(app).list().size() > 0 || page.findViewById(R.id.error).getVisibility() == View.VISIBLE;
            }
        });
        return page;
    }

    /**
     * Works for the activity's window and a dialog's alike, since both are searched by view id.
     */
    private static String text(Window window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void pageShowsTheVideoAndStoresItInFavouritesPlaylistAndHistory() throws Exception {
        JSONArray videos = catalogue().getJSONArray("videos");
        JSONObject video = videos.getJSONObject(0);
        String id = video.getString("id");
        ViewVideo page = openVideo(0);

        assertEquals(video.getString("title"), text(page.getWindow(), R.id.titleVideo));
        JSONObject artist = catalogue().getJSONArray("artists").getJSONObject(0);
        // The first video names just the first artist, so the artist line must be that one name.
        assertEquals(video.getJSONArray("artists").toString(), "[\"" + artist.getString("id") + "\"]");
        assertEquals(artist.getString("name"), text(page.getWindow(), R.id.artisList));
        // One line per stream in order, then the audio line; streams ["a","b"] give "video a
        // mp4\nvideo b mp4\naudio 128k m4a\n".
        String formats = "";
        for (int i = 0; i < video.getJSONArray("streams").length(); i++) {
            formats += "video " + video.getJSONArray("streams").getString(i) + " mp4\n";
        }
        // The audio line names the manifest's audio file.
        assertTrue(get("/media/" + id + "/manifest.mpd").contains("<BaseURL>audio_128k.m4a"));
        assertEquals(formats + "audio 128k m4a\n", text(page.getWindow(), R.id.available));
        // The related list holds every other catalogue video, one fewer than the total.
        assertEquals(videos.length() - 1, titles((RecyclerView) page.findViewById(R.id.recyclerView)).size());
        HashMap<String, String> history = new HistoryDB(app).list().get(0);
        assertEquals(id, history.get("videoId"));
        assertEquals(video.getString("title"), history.get("title"));

        // performClick returns true only when a click listener ran, so this also proves the button
        // is wired.
        assertTrue(page.findViewById(R.id.add_favorite).performClick());
        assertTrue(new FavoriteDB(app).exists(id));

        // A playlist made in the select dialog, then chosen twice: one row, and the video is its cover.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 creates "Road" and picks the first row; pass 1 picks the same row again, and
            // each pick must close the dialog.
            page.findViewById(R.id.add_playlist).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (pass == 0) {
                ((EditText) dialog.findViewById(R.id.editText)).setText("Road");
                dialog.findViewById(R.id.save).performClick();
            }
            RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.recyclerView);
            // Without a measure and layout pass the RecyclerView has no child views and
            // getChildAt(0) would return null.
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 800);
            rows.getChildAt(0).performClick();
            assertFalse(dialog.isShowing());
        }
        HashMap<String, String> playlist = new MainPlayListDB(app).list().get(0);
        assertEquals("Road", playlist.get("title"));
        assertEquals(history.get("thumb"), playlist.get("thumb"));
        int playlistId = Integer.parseInt(playlist.get("id"));
        // A count of 1 shows that the second pick did not add a duplicate row.
        assertEquals(1, new PlaylistDB(app).count(playlistId));
        assertTrue(new PlaylistDB(app).exists(id, playlistId));
    }

    @Test
    public void optionMenuPlaysDownloadsAndShares() throws Exception {
        ViewVideo page = openVideo(1);
        String id = page.getIntent().getStringExtra("videoId");
        FloatingActionMenu menu = (FloatingActionMenu) page.findViewById(R.id.optionMenu);
        menu.getChildAt(0).performClick();
        assertEquals(id, started(VideoPlayer.class).getStringExtra("videoId"));
        // With the default preference the first button opens the VideoPlayer activity; after
        // setVideoPlayer(1) the same button starts VideoPlayerServices instead.
        new Preference(app).setVideoPlayer(1);
        menu.getChildAt(0).performClick();
        Intent service = started(VideoPlayerServices.class);
        assertEquals(VideoPlayerServices.PLAY_VIDEO, service.getAction());
        assertEquals(id, service.getStringExtra("videoId"));
        menu.getChildAt(1).performClick();
        service = started(MusicPlayerServices.class);
        assertEquals(MusicPlayerServices.PLAY_VIDEO, service.getAction());
        assertEquals(id, service.getStringExtra("videoId"));
        assertTrue(service.getBooleanExtra("showPopUp", false));

        // Download (menu) and share (icon) list the page's formats, one row each.
        int formats = text(page.getWindow(), R.id.available).split("\n").length;
        menu.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Download", text(dialog.getWindow(), R.id.title));
        assertEquals(formats, ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Closes the download dialog before the share icon opens its own.
        dialog.dismiss();
        page.findViewById(R.id.share).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Share", text(dialog.getWindow(), R.id.title));
        assertEquals(formats, ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void replyWithoutTheVideoShowsTheErrorAndRenewsTheToken() throws Exception {
        final Preference preference = new Preference(app);
        // The stale token must change while the error view is shown, which is what the wait below
        // looks for.
        preference.updateToken("stale", "stale");
        ViewVideo page = openVideo(2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !preference.legacyToken().equals("stale");
            }
        });
        // A failed load stores no history row.
        assertEquals(0, new HistoryDB(app).list().size());
    }

    @Test
    public void storedFavouriteFeaturesOffAndTheRatePrompt() throws Exception {
        // Video 3 is already a favourite, so the page leaves the favourite button without a
        // listener.
        new FavoriteDB(app).add(catalogue().getJSONArray("videos").getJSONObject(3).getString("id"), "t", "", "");
        Preference preference = new Preference(app);
        // With features off, the format list and share icon are gone and the menu's second child
        // is not a FloatingActionButton.
        preference.updateFeatures(false);
        // Four days is 345,600,000 ms, computed as a long.
        long fourDays = 4L * 24 * 60 * 60 * 1000;
        // Moves the stored rate time four days back, which makes the page show the rate prompt on
        // opening.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putLong("ratetime", System.currentTimeMillis() - fourDays).commit();
        ViewVideo page = openVideo(3);

        assertFalse(page.findViewById(R.id.add_favorite).hasOnClickListeners());
        assertEquals(View.GONE, page.findViewById(R.id.available).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.share).getVisibility());
        FloatingActionMenu menu = (FloatingActionMenu) page.findViewById(R.id.optionMenu);
        assertTrue(menu.getChildAt(0) instanceof FloatingActionButton);
        assertFalse(menu.getChildAt(1) instanceof FloatingActionButton);

        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.later).performClick();
        assertFalse(rate.isShowing());
        // Choosing "later" stores a newer rate time, so less than four days separate it from now.
        assertTrue(System.currentTimeMillis() - preference.getRateTime() < fourDays);
    }
}
