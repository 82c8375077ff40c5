/*
 * Builds a dialog whose body is a vertical RecyclerView filled by AdapterMenuVideo. The
 * constructor only stores its arguments, and onCreate, which runs when the dialog is first shown,
 * reads them to set the header and create the adapter. All eight stored fields are handed to the
 * adapter, together with the dialog itself, while type and title also fill the header.
 */
package com.belvotia.sakti.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.adapter.AdapterMenuVideo;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ShareUtils;

import org.json.JSONArray;

/**
 * Lists the formats in jdl for one video. Type 0 downloads the chosen format, type 1 shares it.
 * The rows belong to AdapterMenuVideo, which closes this dialog on a tap.
 */
public class MenuVideo extends Dialog {

    private final Context context;
    private final AdSakti adSakti;
    private final ShareUtils shareUtils;
    private final String videoId;
    private final String thumbUrl;
    private final String title;
    private final JSONArray jdl;
    private final int type;

    /**
     * Nothing is built here. The views exist only once show() has run onCreate, so the fields are
     * the only state until then.
     */
    public MenuVideo(@NonNull Context context, AdSakti adSakti, ShareUtils shareUtils, String videoId, String thumbUrl, String title, JSONArray jdl, int type) {
        super(context);
        this.context = context;
        this.adSakti = adSakti;
        this.shareUtils = shareUtils;
        this.videoId = videoId;
        this.thumbUrl = thumbUrl;
        this.title = title;
        this.jdl = jdl;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_menu_video);

        Resources resources = context.getResources();
        TextView textTitle = (TextView) findViewById(R.id.title);
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        // The header names the action, the line below it the video.
        if (type == 1) {
            textTitle.setText(resources.getString(R.string.download_share));
        } else {
            // Any type other than 1, including 0 and unexpected values, gets the download header.
            textTitle.setText(resources.getString(R.string.view_video_download));
        }
        subtitle.setText(title);

        LinearLayoutManager linear = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linear);

        // The same type value picks both the header above and what the adapter's rows do, so the
        // two cannot disagree.
        AdapterMenuVideo adapterMenuVideo = new AdapterMenuVideo(context, adSakti, shareUtils, this, videoId, thumbUrl, title, jdl, type);
        recyclerView.setAdapter(adapterMenuVideo);
    }
}
