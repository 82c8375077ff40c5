/*
 * Checks the catalogue browsing screens for artists, playlists, genres and a genre's items against
 * the catalogue JSON the test server serves. Each test opens a screen with its id extra, waits
 * through rows for the load and the layout, and compares titles and counts with values computed
 * from catalogue(). started then checks the intents that taps produce. showsVideos is the shared
 * final check, on title order and on the first row opening ViewVideo with its id.
 */
package com.belvotia.sakti;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewArtist;
import com.belvotia.sakti.activity.ViewGenre;
import com.belvotia.sakti.activity.ViewGenreItems;
import com.belvotia.sakti.activity.ViewPlaylist;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.services.MusicPlayerServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PagesTest extends SaktiTest {

    /** Waits until the screen's list has rows or its error view shows; lays the list out. */
    private RecyclerView rows(final Activity page) throws Exception {
        // Loading is asynchronous, so rows only polls the list and the error view through waitFor.
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View error = page.findViewById(R.id.error);
                // && binds tighter than ||, so either a filled adapter or a visible error ends the
                // wait; unknown ids still return here.
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0 || error != null && error.getVisibility() == View.VISIBLE;
            }
        });
        // Measuring and laying out at 480x4000 makes the RecyclerView create child views; without
        // it getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The list shows the videos' titles in order; a tap on the first opens its page. */
    private void showsVideos(RecyclerView list, JSONArray videos) throws Exception {
        // titles skips ad rows, so the size check against videos.length() catches a missing or
        // extra entry.
        List<String> titles = titles(list);
        assertEquals(videos.length(), titles.size());
        for (int i = 0; i < videos.length(); i++) {
            assertEquals(videos.getJSONObject(i).getString("title"), titles.get(i));
        }
        // Taps the content view of the first row, not the row itself.
        list.getChildAt(0).findViewById(R.id.content).performClick();
        assertEquals(videos.getJSONObject(0).getString("id"), started(ViewVideo.class).getStringExtra("videoId"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void artistPageShowsNameAndVideos() throws Exception {
        // The third artist, opened by its id under the "id" extra.
        JSONObject artist = catalogue().getJSONArray("artists").getJSONObject(2);
        final Activity page = open(ViewArtist.class, intent(ViewArtist.class).putExtra("id", artist.getString("id")));
        RecyclerView list = rows(page);
        // The name fills in apart from the list, so it is waited for separately.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(page.getWindow().getDecorView(), R.id.artistName).length() > 0;
            }
        });
        assertEquals(artist.getString("name"), text(page.getWindow().getDecorView(), R.id.artistName));
        JSONArray all = catalogue().getJSONArray("videos");
        JSONArray videos = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // Matches the id with its quotes in the serialized array, so an id like "a1" does not
            // match "a12".
            if (all.getJSONObject(i).getJSONArray("artists").toString().contains("\"" + artist.getString("id") + "\"")) {
                videos.put(all.getJSONObject(i));
            }
        }
        showsVideos(list, videos);
    }

    @Test
    public void playlistPageShowsHeaderAndPlaysAll() throws Exception {
        // The third playlist, passed under the "playlists" extra.
        JSONObject playlist = catalogue().getJSONArray("playlists").getJSONObject(2);
        String id = playlist.getString("id");
        Activity page = open(ViewPlaylist.class, intent(ViewPlaylist.class).putExtra("playlists", id));
        RecyclerView list = rows(page);
        View screen = page.getWindow().getDecorView();
        assertEquals(playlist.getString("title"), text(screen, R.id.title));
        assertEquals(playlist.getString("description"), text(screen, R.id.desc));
        assertEquals(playlist.getString("user"), text(screen, R.id.user));
        assertEquals(playlist.getJSONArray("videos").length(), list.getAdapter().getItemCount());

        // playVideo opens the video player on this playlist; playAudio starts the audio service
        // with PLAY_VIDEO and the popup.
        page.findViewById(R.id.playVideo).performClick();
        assertEquals(id, started(VideoPlayer.class).getStringExtra("playlistId"));
        page.findViewById(R.id.playAudio).performClick();
        Intent service = started(MusicPlayerServices.class);
        assertEquals(MusicPlayerServices.PLAY_VIDEO, service.getAction());
        assertEquals(id, service.getStringExtra("playlistId"));
        assertTrue(service.getBooleanExtra("showPopUp", false));
    }

    @Test
    public void genrePageListsContainersAndOneContainersItems() throws Exception {
        JSONObject catalogue = catalogue();
        String genre = catalogue.getJSONArray("genres").getJSONObject(0).getString("id");
        Activity page = open(ViewGenre.class, intent(ViewGenre.class).putExtra("genreId", genre));
        RecyclerView containers = rows(page);
        // One container a kind (videos, artists, playlists), each with something of this genre.
        assertEquals(3, containers.getAdapter().getItemCount());
        // The toolbar shows the genre id with its first letter in upper case, e.g. "rock" becomes
        // "Rock".
        String name = Character.toUpperCase(genre.charAt(0)) + genre.substring(1);
        assertEquals(name, ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        // The first container's title is passed on as the itemTitle extra.
        String title = text(containers.getChildAt(0), R.id.title);
        containers.getChildAt(0).performClick();
        Intent intent = started(ViewGenreItems.class);
        assertEquals(genre, intent.getStringExtra("genreId"));
        assertEquals(title, intent.getStringExtra("itemTitle"));

        Activity items = open(ViewGenreItems.class, intent);
        final RecyclerView list = rows(items);
        // The items screen's toolbar joins the genre name and the container title with a space.
        assertEquals(name + " " + title, ((Toolbar) items.findViewById(R.id.toolbar)).getTitle().toString());
        // The genre's videos: those whose first artist is of the genre.
        String artists = "";
        for (int i = 0; i < catalogue.getJSONArray("artists").length(); i++) {
            JSONObject artist = catalogue.getJSONArray("artists").getJSONObject(i);
            // Ids are joined with their quotes, e.g. "a""b", so the contains check below matches
            // whole ids only.
            if (artist.getString("genre").equals(genre)) artists += "\"" + artist.getString("id") + "\"";
        }
        JSONArray videos = new JSONArray();
        for (int i = 0; i < catalogue.getJSONArray("videos").length(); i++) {
            JSONObject video = catalogue.getJSONArray("videos").getJSONObject(i);
            // Only a video's first artist decides whether it belongs.
            if (artists.contains("\"" + video.getJSONArray("artists").getString(0) + "\"")) videos.put(video);
        }
        // Items come 20 a page; scrolling to the end of a full page asks for the rest.
        assertEquals(20, titles(list).size());
        // The row count before scrolling; scrolling past a full page should make the adapter grow
        // beyond it.
        final int rows = list.getAdapter().getItemCount();
        list.smoothScrollBy(0, 100);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > rows;
            }
        });
        // After the second page arrives, the whole list must match every video of the genre.
        showsVideos(list, videos);
    }

    @Test
    public void unknownIdsShowTheError() throws Exception {
        // An unknown artist ends the rows wait through the error view, with no rows.
        Activity artist = open(ViewArtist.class, intent(ViewArtist.class).putExtra("id", "no-such-artist"));
        assertEquals(0, rows(artist).getAdapter().getItemCount());
        Activity playlist = open(ViewPlaylist.class, intent(ViewPlaylist.class).putExtra("playlists", "no-such-playlist"));
        assertEquals(0, rows(playlist).getAdapter().getItemCount());
        // An unknown playlist also hides its play button.
        assertEquals(View.GONE, playlist.findViewById(R.id.playVideo).getVisibility());
        // The genre screen reports an unknown id with the default_error toast instead.
        open(ViewGenre.class, intent(ViewGenre.class).putExtra("genreId", "no-such-genre"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.default_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
