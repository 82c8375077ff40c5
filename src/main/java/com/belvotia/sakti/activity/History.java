/*
 * Lists history entries from HistoryDB in a vertical list, with ads and a clear button, but only
 * when the device is online. Offline it shows a dialog whose exit callback calls the inherited
 * exit(). The historyDB and adapterHistory fields are shared between onCreate and clearHistory,
 * and the clear button is wired only in the online branch, after both have been set. Up and Back
 * leave the screen only when no interstitial is shown.
 */
package com.belvotia.sakti.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterHistory;
import com.belvotia.sakti.database.HistoryDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetUtils;

public class History extends ActivityHeader {

    /**
     * Assigned in onCreate before the online check, so it exists whether or not the list is shown.
     */
    private HistoryDB historyDB;
    /**
     * Stays null when the activity starts offline; clearHistory is safe to call only because its
     * click listener is registered after this is assigned.
     */
    private AdapterHistory adapterHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        historyDB = new HistoryDB(this);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        FloatingActionButton clear = (FloatingActionButton) findViewById(R.id.clear);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        }
        else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            adapterHistory = new AdapterHistory(this, adSakti, historyDB);
            recyclerView.setAdapter(adapterHistory);

            // The button gets no listener when offline, so tapping it then does nothing.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearHistory();
                }
            });
        }
    }

    /**
     * Empties the database first, then the adapter's own copy, so one tap clears both the stored
     * rows and the visible list.
     */
    private void clearHistory() {
        historyDB.clear();
        adapterHistory.clear();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When showInterstitial() returns true the activity stays open and true is still
                // returned, consuming the Up event.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }

                // Exit this activity
                return true;
            default:
                break;
        }

        // Send this to my super class
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called; Back only finishes the screen when no ad is
        // shown.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
