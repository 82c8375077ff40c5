/*
 * Tests the VideoPlayer screen and the popup VideoPlayerServices. Each test computes its
 * expectations from the catalogue JSON: labels, which ids have streams, and play lengths derived
 * from file sizes. player reads each owner's private player field by reflection. idleFor moves the
 * main looper clock forward so playback advances, and waitFor polls the ready and toast
 * conditions. The tests cover a single video with its related list, quality menu, web link and
 * full screen, a remote playlist handed to the popup, a local playlist's ends, unavailable videos
 * and empty replies.
 */
package com.belvotia.sakti;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerTest extends SaktiTest {

    /**
     * Finds the entry of the given kind by a linear match on "id" and returns null when none
     * matches, so chained calls on an unknown id throw a NullPointerException.
     */
    static JSONObject entry(String kind, String id) throws Exception {
        JSONArray list = catalogue().getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        return null;
    }

    /** "Artist, Artist - Title", as the players show a video. */
    static String label(String id) throws Exception {
        // With artists A and B and title T, the label is "A, B - T". Each artist id is looked up
        // in the catalogue's artists.
        JSONArray artists = entry("videos", id).getJSONArray("artists");
        String names = "";
        for (int i = 0; i < artists.length(); i++) {
            names += (i > 0 ? ", " : "") + entry("artists", artists.getString(i)).getString("name");
        }
        return names + " - " + entry("videos", id).getString("title");
    }

    /** The ids with a stream to play; the others have only their manifest, one stream entry. */
    static List<String> playable(JSONArray ids) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            // Keeps the input order and drops ids whose streams array is empty.
            if (entry("videos", ids.getString(i)).getJSONArray("streams").length() > 0) list.add(ids.getString(i));
        }
        return list;
    }

    /** How long the stand-in player plays the media file of a quality ("audio" too). */
    static long millis(String quality) throws Exception {
        // Size in bytes becomes milliseconds. Multiplying by 1000 before dividing keeps fractions
        // of a second, so a size of 2.5 × BYTES_PER_SECOND gives 2500.
        return catalogue().getJSONObject("sizes").getLong(quality) * 1000 / SimpleExoPlayer.BYTES_PER_SECOND;
    }

    static String time(long millis) {
        // Minutes and seconds, so 125000 gives "02:05". Minutes are not capped, so an hour shows
        // as "60:00".
        return String.format("%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static SimpleExoPlayer player(Object owner) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(owner);
    }

    static void idleFor(long millis) {
        // Runs every main-looper task that falls due within the span, including playback progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Callable<Boolean> ready(final SimpleExoPlayer player) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getPlaybackState() == Player.STATE_READY;
            }
        };
    }

    static Callable<Boolean> toast() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast since the last reset counts, hence ShadowToast.reset before a second
                // wait.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        };
    }

    /** The window added through the WindowManager that holds this id (a popup's own). */
    static View window(int id) {
        // Returns the first added window containing the id, or null, which the tests use to see
        // that the popup's window is gone.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(id) != null) return view;
        }
        return null;
    }

    @Test
    public void oneVideoWithRelatedQualityWebAndFullScreen() throws Exception {
        // The controller is kept so the test can change configuration and destroy the activity
        // later.
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                intent(VideoPlayer.class).putExtra("videoId", "SKV000101")).setup();
        VideoPlayer page = controller.get();
        View screen = page.getWindow().getDecorView();
        SimpleExoPlayer player = player(page);
        waitFor(ready(player));
        assertEquals(label("SKV000101"), text(screen, R.id.title));
        JSONArray videos = catalogue().getJSONArray("videos");
        // Starting at -1 leaves out the playing video itself: five videos with streams give four
        // related rows, provided SKV000101 has streams.
        int related = -1;
        for (int i = 0; i < videos.length(); i++) {
            related += videos.getJSONObject(i).getJSONArray("streams").length() > 0 ? 1 : 0;
        }
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        assertEquals(related, list.getAdapter().getItemCount());

        // The quality menu: one entry per mp4 stream, the first one plays; a choice goes on from the same position.
        JSONObject qualities = new JSONObject().put("720p HD", "high").put("360p", "medium").put("114p", "low");
        page.findViewById(R.id.setting).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        int last = entry("videos", "SKV000101").getJSONArray("streams").length() - 1;
        // The menu has one entry per stream.
        assertEquals(last + 1, menu.getCount());
        assertEquals(millis(qualities.getString(menu.getItemAtPosition(0).toString())), player.getDuration());
        // After two seconds of play, the clock and position are recorded, so the switch to the
        // last quality must resume between that position and that position plus the elapsed clock
        // time.
        idleFor(2000);
        long at = SystemClock.uptimeMillis();
        long from = player.getCurrentPosition();
        menu.performItemClick(null, last, 0);
        waitFor(ready(player));
        assertEquals(millis(qualities.getString(menu.getItemAtPosition(last).toString())), player.getDuration());
        assertTrue(from >= 2000 && player.getCurrentPosition() >= from && player.getCurrentPosition() <= from + SystemClock.uptimeMillis() - at);

        page.findViewById(R.id.vevo).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web link is the catalogue's watchLink followed by the video id.
        assertEquals(catalogue().getString("watchLink") + "SKV000101", web.getDataString());

        View item = ListsTest.row(list, 0);
        item.findViewById(R.id.content).performClick();
        waitFor(ready(player));
        // Clicking the first related row plays it, and the title ends with that row's title.
        assertTrue(text(screen, R.id.title).endsWith(" - " + text(item, R.id.title)));

        page.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        // The qualifier and configurationChange carry out the rotation the screen requested, and
        // the content area then hides.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, page.findViewById(R.id.layoutContent).getVisibility());
        // At its end a lone video rewinds, pauses and leaves full screen.
        idleFor(player.getDuration());
        assertTrue(player.getCurrentPosition() < 1000);
        assertFalse(player.getPlayWhenReady());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // However the screen goes, its player goes with it.
        controller.destroy();
        // Destroying the activity leaves the player idle.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void remotePlaylistHandsOffToThePopup() throws Exception {
        VideoPlayer page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("playlistId", "pl-harbor"));
        SimpleExoPlayer player = player(page);
        waitFor(ready(player));
        List<String> ids = playable(entry("playlists", "pl-harbor").getJSONArray("videos"));
        // The remote playlist lists only its playable videos.
        assertEquals(ids.size(), ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        page.findViewById(R.id.next).performClick();
        waitFor(ready(player));
        assertEquals(label(ids.get(1)), text(page.getWindow().getDecorView(), R.id.title));
        idleFor(4000);
        // Clearing the started services makes the next one read the hand-off.
        shadowOf(app).clearStartedServices();
        long at = SystemClock.uptimeMillis();
        long from = player.getCurrentPosition();
        page.findViewById(R.id.openIt).performClick();
        Intent handOff = shadowOf(app).getNextStartedService();
        assertEquals(VideoPlayerServices.PLAY_VIDEO, handOff.getAction());
        assertEquals("pl-harbor", handOff.getStringExtra("playlistId"));
        assertEquals(ids.get(1), handOff.getStringExtra("currentPlay"));
        long seek = handOff.getLongExtra("currentSeek", 0);
        // The passed seek must lie between the position before the click and that position plus
        // the clock time elapsed since.
        assertTrue(from >= 4000 && seek >= from && seek <= from + SystemClock.uptimeMillis() - at);
        assertTrue(page.isFinishing());

        // The popup goes on with the same video from the same position, up to the end of the list.
        VideoPlayerServices popup = Robolectric.buildService(VideoPlayerServices.class).create().get();
        // The service is created by hand and given the hand-off as its first start.
        popup.onStartCommand(handOff, 0, 1);
        View window = window(R.id.powered);
        SimpleExoPlayer popupPlayer = player(popup);
        waitFor(ready(popupPlayer));
        assertEquals(label(ids.get(1)), text(window, R.id.title));
        // The popup starts at the handed seek, and its end time comes from the size of the video's
        // first stream quality.
        assertEquals(time(seek), text(window, R.id.time_current));
        assertEquals(time(millis(entry("videos", ids.get(1)).getJSONArray("streams").getString(0))), text(window, R.id.time_end));
        // From index 1 this makes one click more than the steps needed to reach the last entry.
        // The checks below show that the extra click leaves the last video at 00:00 and paused.
        for (int i = 2; i <= ids.size(); i++) {
            window.findViewById(R.id.next).performClick();
            waitFor(ready(popupPlayer));
        }
        assertEquals(label(ids.get(ids.size() - 1)), text(window, R.id.title));
        assertEquals(time(0), text(window, R.id.time_current));
        assertFalse(popupPlayer.getPlayWhenReady());
        // CLOSE_VIDEO removes the popup window and stops the service.
        popup.onStartCommand(new Intent(app, VideoPlayerServices.class).setAction(VideoPlayerServices.CLOSE_VIDEO), 0, 2);
        assertNull(window(R.id.powered));
        assertTrue(shadowOf(popup).isStoppedBySelf());
    }

    @Test
    public void localPlaylistKeepsToItsEndsAndAdvancesAtTheEnd() throws Exception {
        // SKV000108 has no streams, so playable drops it and leaves two entries.
        JSONArray rows = new JSONArray().put("SKV000103").put("SKV000108").put("SKV000106");
        for (int i = 0; i < rows.length(); i++) {
            // Each row is added to local playlist 4.
            new PlaylistDB(app).add(4, rows.getString(i), "", "", "");
        }
        VideoPlayer page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("playlist", 4));
        View screen = page.getWindow().getDecorView();
        SimpleExoPlayer player = player(page);
        waitFor(ready(player));
        List<String> ids = playable(rows);
        assertEquals(ids.size(), ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        page.findViewById(R.id.prev).performClick();
        // prev on the first entry keeps the same video ready instead of moving.
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(label(ids.get(0)), text(screen, R.id.title));
        // Playing to the end moves on to the next entry.
        idleFor(player.getDuration());
        waitFor(ready(player));
        assertEquals(label(ids.get(1)), text(screen, R.id.title));
        page.findViewById(R.id.next).performClick();
        // next on the last entry stays on it.
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(label(ids.get(1)), text(screen, R.id.title));
        // A playlist of one entry plays it alone; the web link names it.
        new PlaylistDB(app).add(5, "SKV000105", "", "", "");
        page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("playlist", 5));
        waitFor(ready(player(page)));
        page.findViewById(R.id.vevo).performClick();
        assertEquals(catalogue().getString("watchLink") + "SKV000105", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVideoWithOneStreamIsUnavailable() throws Exception {
        assertEquals(0, entry("videos", "SKV000108").getJSONArray("streams").length());
        VideoPlayer page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("videoId", "SKV000108"));
        waitFor(toast());
        assertEquals(app.getString(R.string.dl_unavailable), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.setting).performClick();
        assertNull(shadowOf(app).getLatestPopupWindow());
        // With no stream there is no quality menu, and the player never leaves the idle state.
        assertEquals(Player.STATE_IDLE, player(page).getPlaybackState());

        // A finished download whose file is gone is unavailable too.
        DownloadDB downloadDB = new DownloadDB(app);
        // The record points at gone.mp4 in the cache directory, and no such file is written here,
        // so the finished download cannot be played.
        downloadDB.add("SKV000101_high", "SKV000101", "", "", "video/mp4", "gone.mp4", app.getCacheDir().getPath(), false, 0L, "");
        downloadDB.updateState("SKV000101_high", DownloadServices.DOWNLOAD_FINISH);
        // The reset makes toast() wait for the new screen's toast.
        ShadowToast.reset();
        page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("videoId", "SKV000101"));
        waitFor(toast());
        assertEquals(app.getString(R.string.dl_unavailable), ShadowToast.getTextOfLatestToast());
    }

    /** A reply with no body leaves the screen's player and the popup's idle. */
    @Test
    public void emptyRepliesLeaveThePlayersIdle() throws Exception {
        // Every reply now comes back as 200 with an empty body.
        answering(200, "");
        VideoPlayer page = open(VideoPlayer.class, intent(VideoPlayer.class).putExtra("videoId", "SKV000101"));
        VideoPlayerServices popup = Robolectric.buildService(VideoPlayerServices.class).create().get();
        popup.onStartCommand(new Intent(app, VideoPlayerServices.class).setAction(VideoPlayerServices.PLAY_VIDEO)
                .putExtra("videoId", "SKV000101"), 0, 1);
        // The screen's spinner and the popup window's spinner are both watched, and their
        // disappearance marks the end of loading.
        final View[] spinners = {page.findViewById(R.id.progressBar), window(R.id.powered).findViewById(R.id.progressBar)};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinners[0].getVisibility() == View.GONE && spinners[1].getVisibility() == View.GONE;
            }
        });
        assertEquals(Player.STATE_IDLE, player(page).getPlaybackState());
        assertEquals(Player.STATE_IDLE, player(popup).getPlaybackState());
    }
}
