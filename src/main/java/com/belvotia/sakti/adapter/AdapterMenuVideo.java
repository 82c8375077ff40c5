/*
 * Fills a list inside the given dialog with options for one video, one row per JSON object
 * carrying info, url, dlid, mimeType and filename. A tap calls adSakti.showInterstitial(). When
 * that returns false, the dialog is dismissed and, depending on type, the option is downloaded
 * (0), or shared if downloadUtils.hasFinish(dlid) and downloaded otherwise (1). startDl either
 * shows progress for a dlid that downloadUtils already reports as existing, or records a new
 * downloadDB row and may start DownloadServices; it shows a DownloadProgress dialog in both cases.
 */
package com.belvotia.sakti.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvotia.sakti.R;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.dialog.DownloadProgress;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.utils.DownloadUtils;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.ShareUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMenuVideo extends RecyclerView.Adapter<AdapterMenuVideo.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final DownloadUtils downloadUtils;
    private final DownloadDB downloadDB;
    private final Dialog dialog;
    private final JSONArray jdata;
    private final Preference preference;
    private final ShareUtils shareUtils;
    private final String videoId;
    private final String thumb;
    private final String title;
    /**
     * Chooses the tap action: 0 downloads and 1 shares a finished file; any other value only
     * dismisses the dialog.
     */
    private final int type;

    public AdapterMenuVideo(Context context, AdSakti adSakti, ShareUtils shareUtils, Dialog dialog, String videoId, String thumb, String title, JSONArray jdata, int type) {
        this.context = context;
        this.adSakti = adSakti;
        this.dialog = dialog;
        this.videoId = videoId;
        this.thumb = thumb;
        this.title = title;
        this.jdata = jdata;
        this.type = type;
        this.shareUtils = shareUtils;
        downloadUtils = new DownloadUtils(context);
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
    }

    @Override
    public AdapterMenuVideo.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_menu_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Cleared first so that a recycled holder whose JSON fails to parse shows no stale text
        // and keeps no stale listener.
        holder.title.setText("");
        holder.root.setOnClickListener(null);
        try {
            JSONObject json = jdata.getJSONObject(position);
            // All five keys are required; getString throws on any missing one, and the catch
            // leaves the row blank and without a listener.
            final String info = json.getString("info");
            final String url = json.getString("url");
            final String dlid = json.getString("dlid");
            final String mimeType = json.getString("mimeType");
            final String filename = json.getString("filename");
            holder.title.setText(info);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! adSakti.showInterstitial()) {
                        // The dialog closes before any action runs, and it stays open when
                        // showInterstitial returns true.
                        dialog.dismiss();
                        switch (type) {
                            case 0:
                                startDl(dlid, url, mimeType, filename, type);
                                break;
                            case 1:
                                if (downloadUtils.hasFinish(dlid)) {
                                    shareUtils.shareVideo(dlid);
                                } else {
                                    startDl(dlid, url, mimeType, filename, type);
                                }
                                break;
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jdata.length();
    }

    private void startDl(String dlid, String url, String mimeType, String filename, int actionType) {
        // For a dlid that already exists, downloadDB.add is not called again and only the progress
        // dialog is shown.
        if (downloadUtils.exists(dlid)) {
            DownloadProgress downloadProgress = new DownloadProgress(context, dlid, shareUtils, actionType);
            downloadProgress.show();
        } else {
            // The row combines the video-level videoId, title and thumb from the constructor with
            // this option's url, mimeType and filename, plus the save path and tree URI read from
            // preference at this moment.
            downloadDB.add(dlid, videoId, url, title, mimeType, filename, preference.getSavePath(),
                    preference.getTreeUri(), 0L, thumb);
            // The row is written before validator runs, and the service receives only the dlid.
            // The service starts only when validator(dlid) returns true, but the progress dialog
            // below opens either way.
            if (downloadUtils.validator(dlid)) {
                Intent intent = new Intent(context, DownloadServices.class);
                intent.setAction(DownloadServices.DOWNLOAD_START);
                intent.putExtra("dlid", dlid);
                context.startService(intent);
            }
            // actionType is passed on, so the progress dialog gets the same 0 or 1 action that the
            // tap chose.
            DownloadProgress downloadProgress = new DownloadProgress(context, dlid, shareUtils, actionType);
            downloadProgress.show();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout root;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            title = (TextView) itemView.findViewById(R.id.title);
        }

    }

}
