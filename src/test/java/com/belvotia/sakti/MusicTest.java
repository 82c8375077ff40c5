/*
 * Drives the audio service through whole playback sessions under Robolectric, checking its player,
 * floating window, notification and broadcasts. Starts that screens make are only recorded, so
 * every click is followed by deliver, which feeds those recorded intents into the one service
 * instance before anything is asserted. Broadcasts are read back through last. playing builds the
 * waitFor condition that ties the player's state to the latest ACTION_UPDATE title. The shared
 * startId counter gives each onStartCommand call a new id.
 */
package com.belvotia.sakti;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.belvotia.sakti.activity.MusicPlayer;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.belvotia.sakti.VideoPlayerTest.label;
import static com.belvotia.sakti.VideoPlayerTest.text;
import static com.belvotia.sakti.VideoPlayerTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends SaktiTest {

    /**
     * The instance each test creates; deliver forwards into it, so it must be set before the first
     * deliver.
     */
    private MusicPlayerServices service;
    /**
     * Incremented before every onStartCommand, so ids run 1, 2, 3 across hand-made and delivered
     * starts alike.
     */
    private int startId;

    /** Hands the service what the screens started, as the system would. */
    private void deliver() {
        // Each call takes the next recorded start, so the loop empties the queue; starts for other
        // components are consumed and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Compared by class name so that activity starts and other services are skipped.
            if (intent.getComponent().getClassName().equals(MusicPlayerServices.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Scans the recorded broadcasts from newest to oldest and returns the latest with this action,
     * or null when none was sent.
     */
    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /** Until the player is ready and the ACTION_UPDATE broadcast names this video. */
    private Callable<Boolean> playing(final SimpleExoPlayer player, final String id) throws Exception {
        // Computed here, outside call(), because label declares Exception and call() declares
        // none.
        final String title = label(id);
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // READY alone does not say which entry is loaded; the title check is what ties the
                // wait to this id.
                return player.getPlaybackState() == Player.STATE_READY && title.equals(last(MusicPlayerServices.ACTION_UPDATE).getStringExtra("title"));
            }
        };
    }

    @Test
    public void playlistPlaysTheManifestAudioWithItsControls() throws Exception {
        // The catalogue's first playlist, kept to its playable videos; the test steps to
        // ids.get(1), so it needs at least two.
        List<String> ids = VideoPlayerTest.playable(catalogue().getJSONArray("playlists").getJSONObject(0).getJSONArray("videos"));
        // Only create() runs here; the test calls onStartCommand itself so it can keep the
        // instance and count startIds.
        ServiceController<MusicPlayerServices> controller = Robolectric.buildService(MusicPlayerServices.class).create();
        service = controller.get();
        service.onStartCommand(new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.PLAY_VIDEO).putExtra("showPopUp", true)
                .putExtra("playlistId", catalogue().getJSONArray("playlists").getJSONObject(0).getString("id")), 0, ++startId);
        View popup = window(R.id.open);
        SimpleExoPlayer player = VideoPlayerTest.player(service);
        waitFor(playing(player, ids.get(0)));
        // The queue broadcast must equal the playable ids exactly, in order, so entries that
        // cannot be played are not queued.
        assertEquals(ids, last(MusicPlayerServices.SEND_LIST).getStringArrayListExtra("listid"));
        // The manifest's audio file, beside it: its length is the audio size.
        assertEquals(VideoPlayerTest.millis("audio"), player.getDuration());
        assertEquals(label(ids.get(0)), text(popup, R.id.title));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // While playing, the first notification's first action is titled pause.
        assertEquals("pause", notifications.getAllNotifications().get(0).actions[0].title.toString());

        // Opening the full player page makes it start the service, so those starts wait in the
        // queue until deliver.
        MusicPlayer page = open(MusicPlayer.class, intent(MusicPlayer.class));
        View screen = page.getWindow().getDecorView();
        // The page's list stays empty until the starts it made in setup reach the service here.
        deliver();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        assertEquals(ids.size(), list.getAdapter().getItemCount());
        // next moves to ids.get(1); the page's own title follows it.
        page.findViewById(R.id.next).performClick();
        deliver();
        waitFor(playing(player, ids.get(1)));
        assertEquals(label(ids.get(1)), text(screen, R.id.title));
        page.findViewById(R.id.prev).performClick();
        deliver();
        waitFor(playing(player, ids.get(0)));
        // Before the first entry: back to its start, paused; play goes on.
        VideoPlayerTest.idleFor(3000);
        page.findViewById(R.id.prev).performClick();
        deliver();
        assertTrue(player.getCurrentPosition() < 1000);
        assertFalse(player.getPlayWhenReady());
        // The same button toggles, so here it resumes the paused player.
        page.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(player.getPlayWhenReady());
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekBar);
        // The listener is called directly with fromUser true; the assertion takes 500 as the
        // halfway mark, so a 200000 ms track must land in [100000, 101000).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        deliver();
        assertTrue(player.getCurrentPosition() >= player.getDuration() / 2 && player.getCurrentPosition() < player.getDuration() / 2 + 1000);

        // Taps the last row's content to jump straight to the final entry.
        View item = ListsTest.row(list, ids.size() - 1);
        item.findViewById(R.id.content).performClick();
        deliver();
        waitFor(playing(player, ids.get(ids.size() - 1)));
        // A row's title is the part of the label after " - ".
        assertTrue(label(ids.get(ids.size() - 1)).endsWith(" - " + text(item, R.id.title)));
        page.findViewById(R.id.shuffle).performClick();
        deliver();
        // With several entries, shuffle is reported as on; compare the lone-entry case in the
        // other test.
        assertTrue(last(MusicPlayerServices.ACTION_UPDATE).getBooleanExtra("hasShuffle", false));

        // The popup's minimize removes the window; the page's minimize, once delivered, shows it
        // again and finishes the page.
        popup.findViewById(R.id.minimize).performClick();
        assertNull(window(R.id.open));
        page.findViewById(R.id.minimize).performClick();
        deliver();
        assertNotNull(window(R.id.open));
        assertTrue(page.isFinishing());
        // close removes the window and the notification, pauses, and has the service stop itself.
        popup.findViewById(R.id.close).performClick();
        assertNull(window(R.id.open));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertFalse(player.getPlayWhenReady());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Only destroying the service returns the player to IDLE.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void oneEntryKeepsToItsEndAndAOneStreamVideoIsUnavailable() throws Exception {
        // A local playlist where one entry has no stream to play.
        new PlaylistDB(app).add(6, "SKV000102", "", "", "");
        // Local playlist 6 with two entries; the queue then holds only SKV000102, so SKV000108 is
        // the one without a stream.
        new PlaylistDB(app).add(6, "SKV000108", "", "", "");
        service = Robolectric.buildService(MusicPlayerServices.class).create().get();
        service.onStartCommand(new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.PLAY_VIDEO)
                .putExtra("playlist", 6), 0, ++startId);
        // Without the showPopUp extra no window is shown.
        assertNull(window(R.id.open));
        SimpleExoPlayer player = VideoPlayerTest.player(service);
        waitFor(playing(player, "SKV000102"));
        assertEquals(Arrays.asList("SKV000102"), last(MusicPlayerServices.SEND_LIST).getStringArrayListExtra("listid"));
        // Shuffle needs more than one entry; at its end a lone entry rewinds and pauses.
        service.onStartCommand(new Intent(MusicPlayerServices.ACTION_SHUFFLE), 0, ++startId);
        assertFalse(last(MusicPlayerServices.ACTION_UPDATE).getBooleanExtra("hasShuffle", true));
        assertTrue(player.getPlayWhenReady());
        // Idle for the whole duration so the lone entry reaches its end.
        VideoPlayerTest.idleFor(player.getDuration());
        assertFalse(player.getPlayWhenReady());
        assertTrue(player.getCurrentPosition() < 1000);

        // A single video with popup: the window appears at once, then goes away again once the
        // unavailable toast is shown.
        service.onStartCommand(new Intent(app, MusicPlayerServices.class).setAction(MusicPlayerServices.PLAY_VIDEO)
                .putExtra("videoId", "SKV000108").putExtra("showPopUp", true), 0, ++startId);
        assertNotNull(window(R.id.open));
        waitFor(VideoPlayerTest.toast());
        assertEquals(app.getString(R.string.dl_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(window(R.id.open));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
