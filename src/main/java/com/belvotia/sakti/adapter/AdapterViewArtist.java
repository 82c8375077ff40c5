/*
 * Feeds a RecyclerView from a growing JSONArray of video entries and inserts an ad row at every
 * fifteenth slot. Callers push entries through add, which drops null, empty or repeated ids,
 * appends to jarr and notifies the view. getItemCount and onBindViewHolder then read that same
 * array by position. Each row holds both an ad container and a content container, and binding
 * shows one of them. A tap on a content row first offers an interstitial ad. Only when none is
 * shown does it open a video screen or the player chosen in the stored preference.
 */
package com.belvotia.sakti.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layout serves both row kinds, so getItemViewType is not overridden and any holder can be
 * rebound as either kind.
 */
public class AdapterViewArtist extends RecyclerView.Adapter<AdapterViewArtist.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final Preference preference;
    private final JUtils jUtils;
    /**
     * Ids already passed to add, checked there to reject duplicates; ad rows are never recorded
     * here.
     */
    private final ArrayList<String> listid;
    /**
     * Backing list for every row, content and ad alike; an index here is the adapter position.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, because the cast below fails and is only
     * logged. The slide transitions are then skipped.
     */
    private Activity activity;

    public AdapterViewArtist(Context context, AdSakti adSakti) {
        super();
        this.context = context;
        this.adSakti = adSakti;
        preference = new Preference(context);
        jUtils = new JUtils();
        listid = new ArrayList<>();
        jarr = new JSONArray();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_view_artist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A row without an "id" key throws JSONException here, and the bind stops with only a
            // stack trace printed.
            JSONObject json = jarr.getJSONObject(position);
            final String id = json.getString("id");
            // Ad rows are the entries add inserts with id "ads"; the banner is requested into the
            // ad container each time such a row is bound.
            if (StringUtils.equals(id, "ads")){
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.banner(holder.ads);
            }else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                // Title and thumbnail stay empty unless basicMetaV3 supplies them.
                String title = "";
                String thumbUrl = "";
                if (jUtils.has(json, "basicMetaV3")) {
                    JSONObject basicMetaV3 = json.getJSONObject("basicMetaV3");
                    if (jUtils.has(basicMetaV3, "title"))
                        title = basicMetaV3.getString("title");
                    if (jUtils.has(basicMetaV3, "thumbnailUrl"))
                        thumbUrl = basicMetaV3.getString("thumbnailUrl");
                }

                int width = 120;
                int height = 67;
                // The placeholder colour is picked anew on every bind, so the same row may get a
                // different colour when it is rebound.
                int color = colorGen.getRandomColor();
                TextDraw textDraw = TextDraw.builder()
                        .beginConfig()
                        .width(width)
                        .height(height)
                        .endConfig()
                        .buildRoundRect("", color, 0);
                // If Glide rejects the request with IllegalArgumentException, the coloured
                // placeholder is set on the thumbnail directly instead.
                try {
                    @SuppressLint("CheckResult") RequestOptions requestOptions = new RequestOptions()
                            .transforms(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    Glide.with(context)
                            .load(thumbUrl)
                            .apply(requestOptions)
                            .into(holder.thumb);
                }catch (IllegalArgumentException e){
                    holder.thumb.setImageDrawable(textDraw);
                }

                holder.title.setText(title);

                // Each bind replaces the listener, so a recycled holder always acts on the id of
                // the row it now shows. A tap opens the detail screen only when showInterstitial
                // returns false.
                holder.content.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (adSakti.showInterstitial()) {
                            // nothing
                        } else {
                            Intent intent = new Intent(context, ViewVideo.class);
                            intent.putExtra("videoId", id);
                            context.startActivity(intent);
                            if (activity != null)
                                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                });

                // Tapping the thumbnail plays the video instead of opening its details. The player
                // comes from preference.getVideoPlayer(), and a value outside 0 to 2 matches no
                // case, so nothing starts.
                holder.thumb.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (adSakti.showInterstitial()) {
                            // nothing
                        } else {
                            // 0: video activity, 1: video popup, 2: audio popup
                            switch (preference.getVideoPlayer()){
                                case 0:{
                                    Intent videoActivity = new Intent(context, VideoPlayer.class);
                                    videoActivity.putExtra("videoId", id);
                                    context.startActivity(videoActivity);
                                    if (activity != null)
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                                }

                                case 1:{
                                    Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                                    videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                                    videoPopup.putExtra("videoId", id);
                                    context.startService(videoPopup);
                                    break;
                                }

                                case 2:{
                                    Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                    audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                    audioPopup.putExtra("videoId", id);
                                    audioPopup.putExtra("showPopUp", true);
                                    context.startService(audioPopup);
                                    break;
                                }

                            }

                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Appends one content row; id is only the key for the duplicate check, while data is what the
     * row binds. After that, whenever the array length is a multiple of 15, an ad row follows. For
     * example, the 15th item leaves the length at 15, so an ad goes to index 15. Fourteen more
     * items bring the length to 30 and the next ad lands at index 30.
     */
    public void add(JSONObject data, String id) {
        try {
            if (!(id!=null&&!id.isEmpty())||
                    listid.contains(id))
                return;

            int posisi = jarr.length();
            jarr.put(data);
            // Notifying right after each put keeps the adapter's count and the array in step one
            // row at a time.
            notifyItemInserted(posisi);
            listid.add(id);

            if (jarr.length() % 15 == 0){
                JSONObject json = new JSONObject();
                json.put("id", "ads");
                int adposisi = jarr.length();
                jarr.put(json);
                notifyItemInserted(adposisi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds both containers of the single layout; onBindViewHolder toggles their visibility for
     * each row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = (LinearLayout) itemView.findViewById(R.id.ads);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }

}
