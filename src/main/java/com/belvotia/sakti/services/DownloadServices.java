/*
 * Runs as a started, unbound Android service that keeps one DownloadManager per download id in an
 * in-memory map. Each start command carries an action and a "dlid" extra. START replaces any
 * running manager for that id with a fresh one. STOP halts and forgets the running manager or,
 * when none is tracked, deletes the id's database row. Commands without an action or with an empty
 * id are ignored, and the service asks not to be restarted after being killed.
 */
package com.belvotia.sakti.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.download.DownloadManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadServices extends Service {
    /**
     * These action strings double as state values that DownloadUtils and ShareUtils compare
     * against DownloadDB rows, so renaming one changes what those checks match.
     */
    public static String DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING",
            DOWNLOAD_STOP = "DOWNLOAD_STOP",
            DOWNLOAD_FINISH = "DOWNLOAD_FINISH",
            DOWNLOAD_INITIALING = "DOWNLOAD_INITIALING",
            DOWNLOAD_FAILED = "DOWNLOAD_FAILED", DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE",
            DOWNLOAD_START = "DOWNLOAD_START";

    private DownloadServices context;
    private DownloadDB downloadDB;
    /**
     * Keyed by download id and created fresh in onCreate, so it only knows managers started by the
     * current service instance.
     */
    private HashMap<String, DownloadManager> listDownload;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; all work arrives through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.downloadDB = new DownloadDB(context);
        this.listDownload = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String dlid = intent.getStringExtra("dlid");
            if (dlid != null && !dlid.isEmpty()) {
                if (StringUtils.equals(action, DOWNLOAD_START)) {
                    start(dlid);
                }
                if (StringUtils.equals(action, DOWNLOAD_STOP)) {
                    stop(dlid);
                }
            }
        }

        return START_NOT_STICKY;
    }

    private void start(String dlid) {
        // An existing manager for the same id is stopped before removal so a restart does not
        // leave an untracked one running.
        if (listDownload.get(dlid) != null) {
            DownloadManager downloadManager = listDownload.get(dlid);
            if (downloadManager != null) {
                downloadManager.stop();
            }
            listDownload.remove(dlid);
        }
        DownloadManager downloadManager = new DownloadManager(context, dlid);
        downloadManager.start();
        listDownload.put(dlid, downloadManager);
    }

    private void stop(String dlid) {
        DownloadManager downloadManager = listDownload.get(dlid);
        if (downloadManager != null) {
            downloadManager.stop();
            listDownload.remove(dlid);
        } else {
            // With no tracked manager the download can only exist as a database row, so stopping
            // it means removing that row.
            if (downloadDB.exists(dlid)) {
                downloadDB.delete(dlid);
            }

        }

    }
}
