/*
 * Shows the entries of one saved playlist, chosen by the playlistId and playlistName extras, and
 * lets the user play them as video or audio. When the device is offline, only the offline dialog
 * is set up. Otherwise onCreate starts the banner and interstitial, binds an AdapterPlaylist
 * backed by PlaylistDB and wires the play buttons. Every play or leave action first calls
 * adSakti.showInterstitial() and goes on only when that call returns false.
 */
package com.belvotia.sakti.activity;

import android.content.Context;
import android.content.Intent;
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
import com.belvotia.sakti.adapter.AdapterPlaylist;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.dialog.DialogOffline;
import com.belvotia.sakti.network.NetUtils;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.Preference;

public class Playlist extends ActivityHeader {

    /**
     * Kept because inside the anonymous click listeners this is the listener, not the activity,
     * and each Intent needs the activity as its context.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        final Preference preference = new Preference(this);
        NetUtils netUtils = new NetUtils(this);
        PlaylistDB playlistDB = new PlaylistDB(this);

        final LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        FloatingActionButton playAudio = (FloatingActionButton) findViewById(R.id.playAudio);
        FloatingActionButton play = (FloatingActionButton) findViewById(R.id.play);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // The offline path skips everything below, so the list, banner and buttons stay unset for
        // this screen; the dialog's only way out is the inherited exit().
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            Intent intent = getIntent();
            // A missing extra gives 0, which is then used as an ordinary playlist id by the
            // adapter, the count and both players.
            final int playlistId = intent.getIntExtra("playlistId", 0);
            final String playlistName = intent.getStringExtra("playlistName");

            toolbar.setTitle(playlistName);

            AdapterPlaylist adapterPlaylist = new AdapterPlaylist(this, adSakti, playlistId, playlistDB);
            recyclerView.setAdapter(adapterPlaylist);

            // The buttons are made visible and given listeners only when the playlist has at least
            // one entry; with a count of 0 neither is touched here.
            if (playlistDB.count(playlistId) > 0) {
                // The audio button also depends on preference.features(); its listener below is
                // attached either way, but it becomes visible only when this returns true.
                if (preference.features()) {
                    playAudio.setVisibility(View.VISIBLE);
                }
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When showInterstitial returns true, this tap starts nothing, and
                        // playback needs another tap after it returns false.
                        if (!adSakti.showInterstitial()) {
                            Intent intent;
                            // Setting 1 hands playback to VideoPlayerServices; any other value,
                            // including unexpected ones, opens the VideoPlayer activity. Both
                            // receive the id under the key playlist, not playlistId.
                            switch (preference.getVideoPlayer()) {
                                // popup player service
                                case 1:
                                    intent = new Intent(context, VideoPlayerServices.class);
                                    intent.setAction(VideoPlayerServices.PLAY_VIDEO);
                                    intent.putExtra("playlist", playlistId);
                                    startService(intent);
                                    break;
                                default:
                                    intent = new Intent(context, VideoPlayer.class);
                                    intent.putExtra("playlist", playlistId);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                            }
                        }
                    }
                });

                playAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            // Audio always goes to MusicPlayerServices with the same playlist key
                            // as the video path, plus showPopUp set to true.
                            Intent intent = new Intent(context, MusicPlayerServices.class);
                            intent.setAction(MusicPlayerServices.PLAY_VIDEO);
                            intent.putExtra("playlist", playlistId);
                            intent.putExtra("showPopUp", true);
                            startService(intent);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The event is consumed by returning true even when showInterstitial returns true
                // and the screen stays open.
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
        // Same rule as the Up button: a true result from showInterstitial keeps the user here for
        // this back press.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
