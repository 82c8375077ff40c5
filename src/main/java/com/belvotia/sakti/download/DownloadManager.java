package com.belvotia.sakti.download;

import android.content.Intent;
import android.support.v4.provider.DocumentFile;

import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.network.NetInterceptor;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the url of one DownloadDB row into its folder on OkHttp's thread. The row's state and
 * size follow the download, and every step is broadcast with "dlid", "state" and "percent" for
 * the download list and the progress dialog: DOWNLOAD_START when it begins, DOWNLOAD_UPDATE on
 * each whole-percent change, DOWNLOAD_FINISH at the end, and DOWNLOAD_STOP when it is stopped or
 * fails (state DOWNLOAD_STOP or DOWNLOAD_FAILED).
 */
public class DownloadManager {

    private final DownloadServices context;
    private final String dlid;
    private final DownloadDB downloadDB;
    private final NetUtils netUtils;
    private final FileUtils fileUtils;

    private Call call;
    // Set by stop(), so the cancelled call does not report a failure afterwards.
    private volatile boolean isStop = false;
    private volatile int percent = 0;

    public DownloadManager(DownloadServices context, String dlid) {
        this.context = context;
        this.dlid = dlid;
        this.downloadDB = new DownloadDB(context);
        this.netUtils = new NetUtils(context);
        this.fileUtils = new FileUtils(context);
    }

    public void start() {
        HashMap<String, String> data = downloadDB.data(dlid);
        final String url = data.get("url");
        final String filename = data.get("filename");
        final String savePath = data.get("savePath");
        final String mimeType = data.get("mimeType");
        // "1" means savePath is a document tree; any other value is a plain folder path.
        final boolean isUri = "1".equals(data.get("isUri"));

        downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_INITIALING);
        send(DownloadServices.DOWNLOAD_START, DownloadServices.DOWNLOAD_INITIALING);

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            // A missing or malformed url fails at once.
            failed();
            return;
        }

        call = httpClient.build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!isStop) {
                    failed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                OutputStream outputStream = null;
                try {
                    if (!response.isSuccessful() || body == null) {
                        failed();
                        return;
                    }
                    outputStream = output(isUri, savePath, filename, mimeType);
                    if (outputStream == null) {
                        failed();
                        return;
                    }

                    long total = body.contentLength();
                    if (total > 0) {
                        downloadDB.updateSize(dlid, total);
                    }
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_RUNNING);
                    send(DownloadServices.DOWNLOAD_UPDATE, DownloadServices.DOWNLOAD_RUNNING);

                    InputStream inputStream = body.byteStream();
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        written += read;
                        // Only whole-percent changes are broadcast. Without a known length the
                        // percent stays 0 until the end.
                        if (total > 0) {
                            int newPercent = (int) (written * 100 / total);
                            if (newPercent != percent) {
                                percent = newPercent;
                                send(DownloadServices.DOWNLOAD_UPDATE, DownloadServices.DOWNLOAD_RUNNING);
                            }
                        }
                    }
                    outputStream.close();
                    outputStream = null;

                    // The stored size is the byte count written, which play and share compare
                    // with the file's size.
                    downloadDB.updateSize(dlid, written);
                    downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FINISH);
                    percent = 100;
                    send(DownloadServices.DOWNLOAD_FINISH, DownloadServices.DOWNLOAD_FINISH);
                } catch (IOException e) {
                    if (!isStop) {
                        failed();
                    }
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                }
            }
        });
    }

    public void stop() {
        isStop = true;
        if (call != null) {
            call.cancel();
        }
        downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_STOP);
        send(DownloadServices.DOWNLOAD_STOP, DownloadServices.DOWNLOAD_STOP);
    }

    private void failed() {
        downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED);
        send(DownloadServices.DOWNLOAD_STOP, DownloadServices.DOWNLOAD_FAILED);
    }

    /**
     * Creates the file in the document tree when isUri is set, else in the folder path. Returns
     * null when the tree or the file cannot be opened.
     */
    private OutputStream output(boolean isUri, String savePath, String filename, String mimeType) throws IOException {
        if (isUri) {
            DocumentFile folder = fileUtils.getDocumentFile(savePath);
            if (folder == null) {
                return null;
            }
            DocumentFile file = folder.createFile(mimeType, filename);
            if (file == null) {
                return null;
            }
            return context.getContentResolver().openOutputStream(file.getUri());
        } else {
            return new FileOutputStream(new File(savePath, filename));
        }
    }

    private void send(String action, String state) {
        Intent intent = new Intent(action);
        intent.putExtra("dlid", dlid);
        intent.putExtra("state", state);
        intent.putExtra("percent", percent);
        context.sendBroadcast(intent);
    }
}
