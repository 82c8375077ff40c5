/*
 * Shows the saved favorites in a vertical list, with a banner ad and a preloaded interstitial, but
 * only when a network check passes. When offline it shows only a dialog whose exit callback closes
 * the app through the inherited exit(). The list adapter receives the shared adSakti instance and
 * the FavoriteDB created here, and takes its entries from that database. Leaving by Up or Back
 * first tries to show the interstitial, and the activity finishes with a slide-out animation only
 * when none is shown.
 */
package com.belvotia.sakti.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterFavorite;
import com.belvotia.sakti.database.FavoriteDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetUtils;

public class Favorite extends ActivityHeader {

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        FavoriteDB favoriteDB = new FavoriteDB(this);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Offline, no adapter is attached and no ad is requested, so the list stays empty behind
        // the dialog.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        }
        else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            AdapterFavorite adapterFavorite = new AdapterFavorite(this, adSakti, favoriteDB);
            recyclerView.setAdapter(adapterFavorite);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When showInterstitial() returns true an ad took over, so finish() is skipped
                // here, yet true is still returned so the Up event counts as handled.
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
        // Same rule as the Up button: super.onBackPressed() is never called, and Back only
        // finishes the screen when no ad is shown.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
