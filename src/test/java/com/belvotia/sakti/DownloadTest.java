/*
 * Runs the download flow against the test server and steps each service by hand from its queued
 * start intent. The first test starts a format from the video page's menu and follows the progress
 * broadcasts in both the progress dialog and the Downloads screen. It then uses the card dialog's
 * info, play, share and delete buttons. The second covers share, which downloads first and then
 * opens a chooser holding a content URI. The third covers a failed download, one cancelled
 * half-way against a socket server that stalls, two deletes in a row and a database upgrade.
 */
package com.belvotia.sakti;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belvotia.sakti.activity.Download;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.utils.DownloadUtils;
import com.belvotia.sakti.utils.FileUtils;
import com.belvotia.sakti.utils.FloatingActionMenu;
import com.belvotia.sakti.utils.Preference;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends SaktiTest {

    private static final String VIDEO = "SKV000101";
    private static Path storage;

    /** The public folders under the external storage root as on a device; one root a run, as FileProvider keeps it. */
    @Before
    public void storage() throws Exception {
        // Created on the first test only and then kept, while the shadow paths and the save path
        // are set again before every test.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        new Preference(app).resetSavePath();
    }

    private ViewVideo page() throws Exception {
        ViewVideo page = open(ViewVideo.class, intent(ViewVideo.class).putExtra("videoId", VIDEO));
        // page() returns only once the option menu is visible, so the menus can be clicked without
        // racing the page's load.
        final View options = page.findViewById(R.id.optionMenu);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return options.getVisibility() == View.VISIBLE;
            }
        });
        return page;
    }

    /** The formats of the video page's download menu (its last option button) or share menu. */
    private RecyclerView menu(ViewVideo page, boolean share) {
        FloatingActionMenu options = (FloatingActionMenu) page.findViewById(R.id.optionMenu);
        // Child index 2 is taken as the download button, so a change in the menu's child order
        // breaks this lookup; the clicked view opens a dialog whose recyclerView lists the
        // formats.
        return (RecyclerView) click(share ? page.findViewById(R.id.share) : options.getChildAt(2)).findViewById(R.id.recyclerView);
    }

    private Dialog click(View view) {
        view.performClick();
        // Idling the main looper runs posted work, such as showing the dialog, before the latest
        // dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private byte[] media(String file) throws Exception {
        // The expected bytes come straight from the server's media path, to compare with what was
        // saved.
        return IOUtils.toByteArray(new URL(server.url() + "/media/" + VIDEO + "/" + file));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws on an empty list; it is only called after a download has sent at least one
        // broadcast.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadFromTheVideoMenuAndTheDownloadsScreen() throws Exception {
        RecyclerView formats = menu(page(), false);
        assertEquals("video high mp4\n", texts(formats.getChildAt(0)));
        // The tap both shows a progress dialog and queues a service start, which the test runs
        // itself below.
        final Dialog progress = click(formats.getChildAt(0).findViewById(R.id.root));
        Intent start = shadowOf(app).getNextStartedService();
        // dlid is the video id plus the chosen quality, here SKV000101_high.
        assertEquals(VIDEO + "_high", start.getStringExtra("dlid"));
        String filename = "Paper_Lanterns_high_" + VIDEO + ".mp4";

        // The Downloads screen, open while the download runs, follows the broadcasts.
        final RecyclerView list = (RecyclerView) open(Download.class, intent(Download.class)).findViewById(R.id.recyclerView);
        // startCommand(0, 1) hands the queued intent to the service with start id 1; the wait
        // below allows for the download finishing later.
        Robolectric.buildService(DownloadServices.class, start).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both views must reach the end: the dialog's text ends with the state and then
                // the percent, while the list row shows the percent first.
                return texts(progress.getWindow().getDecorView()).endsWith("DOWNLOAD_FINISH\n100%\n")
                        && texts(list).contains("100%\nDOWNLOAD_FINISH");
            }
        });
        File file = new File(new Preference(app).getSavePath(), filename);
        byte[] media = media("video_high.mp4");
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        // The database stores the size as text equal to the served byte count.
        assertEquals(String.valueOf(media.length), new DownloadDB(app).data(VIDEO + "_high").get("size"));
        int percent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast's percent must be at least the previous one, starting from 0; after
            // the loop percent holds the last value, which must be 100.
            assertTrue(intent.getIntExtra("percent", -1) >= percent);
            percent = intent.getIntExtra("percent", -1);
        }
        assertEquals(DownloadServices.DOWNLOAD_START, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(DownloadServices.DOWNLOAD_FINISH, lastBroadcast().getAction());
        assertEquals(100, percent);

        // Each click(card) opens the card's dialog again, and the outer click presses one of its
        // buttons.
        View card = list.getChildAt(0).findViewById(R.id.cardView);
        click(click(card).findViewById(R.id.info));
        assertEquals(VIDEO, shadowOf(app).getNextStartedActivity().getStringExtra("videoId"));
        click(click(card).findViewById(R.id.play));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(VIDEO, play.getStringExtra("videoId"));
        click(click(card).findViewById(R.id.share));
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI through the content resolver must give the server's bytes, so the
        // provider's URI reaches the saved file.
        assertArrayEquals(media, IOUtils.toByteArray(app.getContentResolver().openInputStream(stream)));
        click(click(card).findViewById(R.id.delete));
        assertFalse(file.exists());
        assertFalse(new DownloadDB(app).exists(VIDEO + "_high"));
        // Delete removes the file, the database row and the list entry together.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void shareDownloadsFirstThenOpensTheChooser() throws Exception {
        ViewVideo page = page();
        // The share menu's fourth row is the 128k audio format.
        View audio = menu(page, true).getChildAt(3);
        assertEquals("audio 128k m4a\n", texts(audio));
        click(audio.findViewById(R.id.root));
        // The first tap queues a download instead of sharing, so the test runs the service and
        // then waits for the chooser.
        Robolectric.buildService(DownloadServices.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " audio/*", send.getAction() + " " + send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belvotia.sakti.fileProvider", stream.getAuthority());
        assertArrayEquals(media("audio_128k.m4a"), IOUtils.toByteArray(app.getContentResolver().openInputStream(stream)));

        // Once finished, the same tap shares at once.
        click(menu(page, true).getChildAt(3).findViewById(R.id.root));
        // No service start is queued: the finished file is shared as it is.
        assertNull(shadowOf(app).getNextStartedService());
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Each app that takes the share gets the read grant.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        // The shadow package manager is told that one app resolves the send intent, so
        // grantedPermission has a package to grant to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, player);
        final List<String> granted = new ArrayList<>();
        // The wrapper records grant calls instead of passing them on, so the exact package, URI
        // and flags can be compared.
        new FileUtils(new ContextWrapper(app) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(toPackage + " " + uri + " " + modeFlags);
            }
        }).grantedPermission(send, stream);
        // Exactly one grant, read-only, to the single resolving package.
        assertEquals("[com.example.player " + stream + " " + Intent.FLAG_GRANT_READ_URI_PERMISSION + "]", granted.toString());
    }

    /** A server that sends half of a 200000-byte body, then waits for the client to close. */
    private String stalled() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the URL.
        final ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try (Socket client = socket.accept()) {
                    // Announces 200000 bytes but writes 100000 zero bytes, so the client reaches
                    // 50% and then blocks waiting for the rest.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 200000\r\n\r\n".getBytes("UTF-8"));
                    client.getOutputStream().write(new byte[100000]);
                    InputStream in = client.getInputStream();
                    // Reading until end of stream keeps the connection open until the client
                    // closes it when the download is stopped.
                    while (in.read() != -1) {
                        // the request, then nothing until the download is stopped
                    }
                    // One client only: the listening socket closes after the first connection
                    // ends.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread cannot keep the test JVM alive if the client never closes.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private ServiceController<DownloadServices> start(String dlid, String url) {
        // The row is added first because the start intent carries only the dlid.
        new DownloadDB(app).add(dlid, VIDEO, url, "", "video/mp4", dlid + ".mp4", new Preference(app).getSavePath(), false, 0L, "");
        Intent start = new Intent(app, DownloadServices.class).setAction(DownloadServices.DOWNLOAD_START).putExtra("dlid", dlid);
        return Robolectric.buildService(DownloadServices.class, start).create().startCommand(0, 1);
    }

    @Test
    public void failedStoppedAndExistingDownloads() throws Exception {
        final DownloadDB downloadDB = new DownloadDB(app);
        DownloadUtils downloadUtils = new DownloadUtils(app);

        // A format the server lacks (404) fails; a failed row, or one with no state yet, counts as absent and goes.
        start("missing", server.url() + "/media/SKV000107/video_high.mp4");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloadServices.DOWNLOAD_FAILED.equals(downloadDB.state("missing"));
            }
        });
        // A failure is broadcast as the stop action, with failed as its state extra.
        assertEquals(DownloadServices.DOWNLOAD_STOP, lastBroadcast().getAction());
        assertEquals(DownloadServices.DOWNLOAD_FAILED, lastBroadcast().getStringExtra("state"));
        // The row "new" has a state of none, unlike the failed one.
        downloadDB.add("new", VIDEO, "", "", "video/mp4", "new.mp4", "", false, 0L, "");
        for (String dlid : new String[]{"missing", "new"}) {
            assertFalse(downloadUtils.exists(dlid));
            assertFalse(downloadDB.exists(dlid));
        }

        // Cancelled half-way from the Downloads screen.
        System.setProperty("sakti.server", stalled());
        ServiceController<DownloadServices> service = start("half", "http://127.0.0.1/media/half.mp4");
        final File file = new File(new Preference(app).getSavePath(), "half.mp4");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 100000 of the announced 200000 bytes is 50%, and both the file length and the
                // last broadcast must show it.
                return file.length() == 100000 && lastBroadcast().getIntExtra("percent", 0) == 50;
            }
        });
        System.setProperty("sakti.server", server.url());
        assertEquals(DownloadServices.DOWNLOAD_RUNNING, downloadDB.state("half"));
        assertTrue(downloadUtils.exists("half"));
        assertFalse(downloadUtils.hasFinish("half"));
        RecyclerView list = (RecyclerView) open(Download.class, intent(Download.class)).findViewById(R.id.recyclerView);
        Dialog dialog = click(list.getChildAt(0).findViewById(R.id.cardView));
        // Play is hidden while the download is unfinished.
        assertEquals(View.GONE, dialog.findViewById(R.id.play).getVisibility());
        click(dialog.findViewById(R.id.cancel));
        // Cancel queues another service intent; delivering it to the same service with start id 2
        // stops the running download.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(DownloadServices.DOWNLOAD_STOP, lastBroadcast().getStringExtra("state"));
        assertFalse(downloadDB.exists("half"));
        assertEquals(0, list.getAdapter().getItemCount());
        // Stopping removes the row and its list entry but leaves the 100000 partial bytes on disk.
        assertEquals(100000, file.length());

        // Two deletes in a row, the second on the row that moved up into the first's place.
        for (String dlid : new String[]{"a", "b", "c"}) {
            // Each row is marked finished, and the list is opened after all three exist so it
            // shows them all.
            downloadDB.add(dlid, VIDEO, "", dlid, "video/mp4", dlid + ".mp4", new Preference(app).getSavePath(), false, 0L, "");
            downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FINISH);
        }
        list = (RecyclerView) open(Download.class, intent(Download.class)).findViewById(R.id.recyclerView);
        String first = ListsTest.rows(list).get(0);
        // Both deletes press position 1, so the row that moves up is removed second and only the
        // first row remains.
        click(click(ListsTest.row(list, 1).findViewById(R.id.cardView)).findViewById(R.id.delete));
        click(click(ListsTest.row(list, 1).findViewById(R.id.cardView)).findViewById(R.id.delete));
        assertEquals(Arrays.asList(first), ListsTest.rows(list));
        assertEquals(1, downloadDB.count());

        // A new version of the database starts it again empty.
        downloadDB.onUpgrade(downloadDB.getWritableDatabase(), 1, 2);
        downloadDB.add("new", VIDEO, "", "", "video/mp4", "new.mp4", "", false, 0L, "");
        assertEquals(1, downloadDB.count());
    }
}
