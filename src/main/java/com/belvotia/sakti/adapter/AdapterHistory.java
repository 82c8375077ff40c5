/*
 * Shows rows loaded from historyDB as maps with videoId, title, thumb and artist keys, giving each
 * row a title, an artist line and a rounded thumbnail. The list is read from the database once in
 * the constructor and again in clear(), and binding reads only this in-memory copy. Tapping the
 * card opens ViewVideo. Tapping the thumbnail plays the video in the way chosen by
 * preference.getVideoPlayer(). Both taps first call adSakti.showInterstitial() and act only when
 * it returns false.
 */
package com.belvotia.sakti.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.database.HistoryDB;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterHistory extends RecyclerView.Adapter<AdapterHistory.ViewHolder> {

    private final AdSakti adSakti;
    private final Context context;
    private final Preference preference;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity; the click handlers check for null before
     * overriding transitions.
     */
    private Activity activity;
    /**
     * Replaced by clear() rather than edited in place; adapter positions index it directly.
     */
    private ArrayList<HashMap<String, String>> list;
    private final HistoryDB historyDB;

    public AdapterHistory(Context context, AdSakti adSakti, HistoryDB historyDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.historyDB = historyDB;
        preference = new Preference(context);
        list = historyDB.list();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdapterHistory.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A missing key gives null: title and artist then show empty text, but thumb must be
        // non-null because isEmpty() is called on it.
        HashMap<String, String> map = list.get(position);
        final String videoId = map.get("videoId");
        String title = map.get("title");
        String thumb = map.get("thumb");
        String artist = map.get("artist");

        holder.title.setText(title);

        // The placeholder is 120 by 67, a width-to-height ratio of about 1.79.
        int width = 120;
        int height = 67;
        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .endConfig()
                .buildRoundRect("", color, 0);

        // An empty thumb string skips Glide and shows the placeholder.
        if (! thumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }

        holder.subtitle.setText(artist);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, ViewVideo.class);
                    intent.putExtra("videoId", videoId);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! adSakti.showInterstitial()) {
                    // 0 opens the VideoPlayer activity, 1 starts VideoPlayerServices with
                    // PLAY_VIDEO, and 2 starts MusicPlayerServices with PLAY_VIDEO and showPopUp
                    // true; any other value does nothing. For example, a stored value of 2 sends
                    // the videoId to the music service instead of opening a screen.
                    switch (preference.getVideoPlayer()) {
                        case 0:
                            Intent videoActivity = new Intent(context, VideoPlayer.class);
                            videoActivity.putExtra("videoId", videoId);
                            context.startActivity(videoActivity);
                            // Only the activity case gets the slide transition, because the
                            // service cases open no screen.
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                            break;
                        case 1:
                            Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                            videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                            videoPopup.putExtra("videoId", videoId);
                            context.startService(videoPopup);
                            break;
                        case 2:
                            Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                            audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                            audioPopup.putExtra("videoId", videoId);
                            audioPopup.putExtra("showPopUp", true);
                            context.startService(audioPopup);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The list becomes whatever historyDB.list() returns when this is called, so calling it after
     * the database has been emptied shows an empty list; the adapter then redraws every row.
     */
    public void clear() {
        list = historyDB.list();
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView subtitle;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        }

    }

}
