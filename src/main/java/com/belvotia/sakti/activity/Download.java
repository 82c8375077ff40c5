/*
 * A screen that lists stored downloads from DownloadDB in a vertical RecyclerView through
 * AdapterDownload, with a banner and a preloaded interstitial. When offline, only the offline
 * dialog appears and no adapter is set, so the list stays empty. The adapter is given this
 * activity, and it can hand over a broadcast receiver through setBroadcastReceiver for onDestroy
 * to unregister. Back and up close the screen only when no interstitial is shown.
 */
package com.belvotia.sakti.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterDownload;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetUtils;

public class Download extends ActivityHeader {

    /**
     * Only one receiver is held, so a later call replaces the reference and only the last receiver
     * is unregistered.
     */
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        NetUtils netUtils = new NetUtils(this);
        DownloadDB downloadDB = new DownloadDB(this);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // This activity is passed twice, first as the context and again as the last argument,
            // along with the shared ad helper.
            final AdapterDownload adapterDownload = new AdapterDownload(this, downloadDB, adSakti, this);
            recyclerView.setAdapter(adapterDownload);
        }

    }

    /**
     * Stores a receiver that is unregistered when the activity is destroyed
     *
     * @param broadcastReceiver receiver to unregister on destroy
     */
    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        this.broadcastReceiver = broadcastReceiver;
    }

    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            // The receiver must have been registered on this activity, because unregisterReceiver
            // throws for a receiver that is not registered.
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When an interstitial shows, the tap is consumed and the screen stays open.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
