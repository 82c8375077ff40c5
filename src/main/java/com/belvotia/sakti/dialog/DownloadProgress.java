package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.utils.ShareUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the progress of one download. It starts from the DownloadDB row and then follows the
 * broadcasts of the download service for this dlid while it is shown. Action type 1 shares the
 * file once it is finished and closes the dialog; type 0 only shows the progress.
 */
public class DownloadProgress extends Dialog {

    private final Context context;
    private final String dlid;
    private final ShareUtils shareUtils;
    private final int actionType;
    private final DownloadDB downloadDB;

    private TextView state;
    private TextView percent;
    private ProgressBar progress;

    /**
     * Only broadcasts carrying this dialog's dlid are shown. A finish, seen either here or in
     * the row at start, ends a share request with the share.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (StringUtils.equals(intent.getStringExtra("dlid"), dlid)) {
                    String dlstate = intent.getStringExtra("state");
                    int dlpercent = intent.getIntExtra("percent", 0);
                    setProgress(dlstate, dlpercent);
                    if (StringUtils.equals(dlstate, DownloadServices.DOWNLOAD_FINISH)) {
                        finish();
                    }
                }
            }
        }
    };

    public DownloadProgress(@NonNull Context context, String dlid, ShareUtils shareUtils, int actionType) {
        super(context);
        this.context = context;
        this.dlid = dlid;
        this.shareUtils = shareUtils;
        this.actionType = actionType;
        this.downloadDB = new DownloadDB(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download_progress);

        TextView title = (TextView) findViewById(R.id.title);
        state = (TextView) findViewById(R.id.state);
        percent = (TextView) findViewById(R.id.percent);
        progress = (ProgressBar) findViewById(R.id.progress);

        // The row may be gone, for example when validator refused the download and deleted it;
        // the map is then empty and the dialog shows only the empty state.
        HashMap<String, String> data = downloadDB.data(dlid);
        title.setText(data.get("filename"));
        String dlstate = data.get("state");
        if (StringUtils.equals(dlstate, DownloadServices.DOWNLOAD_FINISH)) {
            setProgress(dlstate, 100);
        } else {
            setProgress(dlstate, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadServices.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadServices.DOWNLOAD_START);
        intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * A download that already finished before the dialog opened is handled at once. This runs
     * after super.show(), since a dismiss during onCreate or onStart would be ignored.
     */
    @Override
    public void show() {
        super.show();
        if (StringUtils.equals(downloadDB.state(dlid), DownloadServices.DOWNLOAD_FINISH)) {
            finish();
        }
    }

    /**
     * Called on dismiss, so the receiver lives only while the dialog is shown.
     */
    @Override
    protected void onStop() {
        super.onStop();
        context.unregisterReceiver(broadcastReceiver);
    }

    private void setProgress(String dlstate, int dlpercent) {
        state.setText(dlstate);
        percent.setText(dlpercent + "%");
        progress.setProgress(dlpercent);
    }

    private void finish() {
        if (actionType == 1) {
            shareUtils.shareVideo(dlid);
            dismiss();
        }
    }
}
