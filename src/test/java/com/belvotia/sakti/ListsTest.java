/*
 * Checks the favourites and history screens against rows put straight into their databases. Rows
 * show newest first, as a title line and an artist line. A card opens the video page, and a
 * thumbnail starts the player the preference names. Favourites are deleted one row at a time,
 * while history is cleared at once. The static helpers video, rows and row also serve the download
 * tests: they build entries and read rows after forcing a layout.
 */
package com.belvotia.sakti;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvotia.sakti.activity.Favorite;
import com.belvotia.sakti.activity.History;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.database.FavoriteDB;
import com.belvotia.sakti.database.HistoryDB;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends SaktiTest {

    /** Video i of the catalogue as ViewVideo stores it: videoId, title, thumb, artist names. */
    static String[] video(String base, int i) throws Exception {
        JSONObject video = catalogue().getJSONArray("videos").getJSONObject(i);
        JSONArray artists = catalogue().getJSONArray("artists");
        String names = "";
        for (int a = 0; a < video.getJSONArray("artists").length(); a++) {
            // Each of the video's artist ids is matched in the catalogue's artist list, adding ",
            // name" per match.
            for (int j = 0; j < artists.length(); j++) {
                if (artists.getJSONObject(j).getString("id").equals(video.getJSONArray("artists").getString(a))) names += ", " + artists.getJSONObject(j).getString("name");
            }
        }
        String id = video.getString("id");
        // substring(2) drops the leading separator, e.g. ", A, B" becomes "A, B", so each video
        // needs at least one matched artist.
        return new String[]{id, video.getString("title"), base + "/img/video/" + id + ".png", names.substring(2)};
    }

    /** The list's rows, as "title\nartist\n" each. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(texts(row(list, i)));
        return rows;
    }

    /** The row at this position, after a layout of the list. */
    static View row(RecyclerView list, int position) {
        // A fixed 480 by 2000 pixel measure and layout creates the view holders; a position that
        // does not fit in 2000 pixels has no holder and findViewHolderForAdapterPosition gives
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void favouritesListOpenPlayAndDelete() throws Exception {
        FavoriteDB favoriteDB = new FavoriteDB(app);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String[] v = video(server.url(), i);
            favoriteDB.add(v[0], v[1], v[2], v[3]);
            // add(0, …) puts each entry first, matching the screen's newest-first order.
            expected.add(0, v[1] + "\n" + v[3] + "\n");
        }
        Favorite page = open(Favorite.class, intent(Favorite.class));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        assertEquals(expected, rows(list));
        // Index 3 was added last, so it is the top row.
        String newest = video(server.url(), 3)[0];

        row(list, 0).findViewById(R.id.cardView).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), started.getComponent().getClassName());
        assertEquals(newest, started.getStringExtra("videoId"));
        playsByPreference(row(list, 0).findViewById(R.id.thumb), newest);

        // Two deletes in a row, the second on the row that moved up into the first's place.
        row(list, 1).findViewById(R.id.delete).performClick();
        row(list, 1).findViewById(R.id.delete).performClick();
        expected.remove(1);
        expected.remove(1);
        assertEquals(expected, rows(list));
        assertEquals(2, favoriteDB.list().size());
        // The two left are video 3 and video 0, with video 0 second in the database list.
        assertEquals(video(server.url(), 0)[0], favoriteDB.list().get(1).get("videoId"));
    }

    @Test
    public void historyListOpenPlayAndClear() throws Exception {
        HistoryDB historyDB = new HistoryDB(app);
        List<String> expected = new ArrayList<>();
        for (int i = 4; i < 6; i++) {
            String[] v = video(server.url(), i);
            historyDB.add(v[0], v[1], v[2], v[3]);
            expected.add(0, v[1] + "\n" + v[3] + "\n");
        }
        History page = open(History.class, intent(History.class));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        assertEquals(expected, rows(list));

        // Row 1 is the older entry, video 4; row 0 is video 5.
        row(list, 1).findViewById(R.id.cardView).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewVideo.class.getName(), started.getComponent().getClassName());
        assertEquals(video(server.url(), 4)[0], started.getStringExtra("videoId"));
        playsByPreference(row(list, 0).findViewById(R.id.thumb), video(server.url(), 5)[0]);

        page.findViewById(R.id.clear).performClick();
        assertEquals(0, rows(list).size());
        assertEquals(0, historyDB.list().size());
    }

    /** The thumbnail plays the video with the player the preference names: 0, 1, 2. */
    private void playsByPreference(View thumb, String videoId) {
        // Parallel arrays: preference 0 starts an activity with no action, while 1 and 2 start
        // services with their play actions.
        Class<?>[] players = {VideoPlayer.class, VideoPlayerServices.class, MusicPlayerServices.class};
        String[] actions = {null, VideoPlayerServices.PLAY_VIDEO, MusicPlayerServices.PLAY_VIDEO};
        for (int p = 0; p < 3; p++) {
            new Preference(app).setVideoPlayer(p);
            thumb.performClick();
            Intent started = p == 0 ? shadowOf(app).getNextStartedActivity() : shadowOf(app).getNextStartedService();
            assertEquals(players[p].getName(), started.getComponent().getClassName());
            assertEquals(actions[p], started.getAction());
            assertEquals(videoId, started.getStringExtra("videoId"));
            // Only the music player, preference 2, gets showPopUp true.
            assertEquals(p == 2, started.getBooleanExtra("showPopUp", false));
        }
    }
}
