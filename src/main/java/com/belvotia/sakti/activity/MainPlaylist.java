/*
 * Lists the user's playlists from MainPlayListDB, with ads, when online, and lets a floating
 * button create a new playlist through DialogPlaylist. When the dialog reports a save, the adapter
 * is told to refresh so the list reflects it. Offline, only a dialog is shown whose exit callback
 * calls the inherited exit(), and neither the adapter nor the add button is wired. Up and Back
 * finish the screen only when no interstitial ad is shown.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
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
import com.belvotia.sakti.adapter.AdapterMainPlaylist;
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.dialog.DialogPlaylist;
import com.belvotia.sakti.network.NetUtils;

public class MainPlaylist extends ActivityHeader {

    /**
     * Holds the activity for use inside the click listener, where `this` would be the listener
     * itself.
     */
    private Context context;
    /**
     * A field so that the save callback, which runs after onCreate returns, can reach it. It stays
     * null when the activity starts offline, but the button that uses it is wired only in the
     * online branch.
     */
    private AdapterMainPlaylist adapterMainPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_playlist);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        MainPlayListDB mainPlayListDB = new MainPlayListDB(this);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        FloatingActionButton addPlaylist = (FloatingActionButton) findViewById(R.id.addPlaylist);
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

            adapterMainPlaylist = new AdapterMainPlaylist(this, adSakti, mainPlayListDB);
            recyclerView.setAdapter(adapterMainPlaylist);

            addPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh dialog is built on each tap, with -1 as its second argument, and
                    // gets its own listener.
                    DialogPlaylist dialogPlaylist = new DialogPlaylist(context, -1);
                    dialogPlaylist.DialogListener(new DialogPlaylist.DialogListener() {
                        @Override
                        public void onSave() {
                            // Only the save callback triggers a refresh; nothing else in this
                            // screen reloads the list after the dialog closes.
                            adapterMainPlaylist.refresh();
                        }
                    });
                    dialogPlaylist.show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When showInterstitial() returns true this screen stays open, yet true is still
                // returned and the Up event is consumed.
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
        // Back never reaches super.onBackPressed(); it finishes the screen only when no ad is
        // shown.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
