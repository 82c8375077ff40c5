/*
 * Lists favorites read from FavoriteDB as cards, each showing a thumbnail, a title and an artist.
 * Each card has three tap targets. The delete icon removes the favorite from the database and the
 * list, the card opens ViewVideo, and the thumbnail plays the video in the mode returned by
 * Preference.getVideoPlayer. Both open actions first try an interstitial through AdSakti and go on
 * only when none is shown. Slide transitions are applied only when the constructor's context is an
 * Activity.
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
import com.belvotia.sakti.database.FavoriteDB;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFavorite extends RecyclerView.Adapter<AdapterFavorite.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final FavoriteDB favoriteDB;
    private final Preference preference;
    /**
     * Loaded once from FavoriteDB. Each map supplies videoId, title, thumb and artist, and thumb
     * must be non-null because the bind calls isEmpty on it.
     */
    private ArrayList<HashMap<String, String>> list;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, because the ClassCastException is caught and
     * only logged.
     */
    private Activity activity;

    public AdapterFavorite(Context context, AdSakti adSakti, FavoriteDB favoriteDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.favoriteDB = favoriteDB;
        this.preference = new Preference(context);
        this.list = favoriteDB.list();
        this.colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // The row is chosen by the holder's adapter position, not by the index argument.
        final int position = holder.getAdapterPosition();
        final HashMap<String, String> map = list.get(position);
        final String videoId = map.get("videoId");
        final String title = map.get("title");
        final String thumb = map.get("thumb");
        final String artist = map.get("artist");
        holder.title.setText(title);


        // The placeholder is 120x67 with square corners (radius 0), close to a 16:9 video frame
        // (120 / 67 ≈ 1.79).
        int width = 120;
        int height = 67;
        // A new random color is picked on every bind, so the placeholder color can change when a
        // card is rebound.
        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .endConfig()
                .buildRoundRect("", color, 0);


        // An empty thumb skips Glide. A non-empty one is loaded with center crop and 16-pixel
        // rounded corners over the placeholder.
        if (!thumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                // Glide can throw IllegalArgumentException, for example for a destroyed activity,
                // and the placeholder is used instead.
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }

        holder.subtitle.setText(artist);
        // Deletes from the database and the list, at the row's position when tapped.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(videoId, holder.getAdapterPosition());
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when no interstitial is shown; otherwise the tap does
                // nothing more.
                if (!adSakti.showInterstitial()) {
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
                if (!adSakti.showInterstitial()) {
                    // Mode 0 opens the VideoPlayer activity, 1 starts VideoPlayerServices with
                    // PLAY_VIDEO, and 2 starts MusicPlayerServices with PLAY_VIDEO and showPopUp
                    // true. Any other value does nothing.
                    switch (preference.getVideoPlayer()) {
                        case 0:
                            Intent videoActivity = new Intent(context, VideoPlayer.class);
                            videoActivity.putExtra("videoId", videoId);
                            context.startActivity(videoActivity);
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

    private void remove(String videoId, int position) {
        // The database delete runs first. If the list removal then throws, for example at position
        // -1 after the row was detached, the exception is logged and the notification below still
        // runs.
        favoriteDB.delete(videoId);
        try {
            list.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Worked example: deleting position 2 of 4 animates that row out, while deleting position
        // 0 or the last remaining favorite redraws every row.
        if (getItemCount() == 0 || position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView delete;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            delete = itemView.findViewById(R.id.delete);
            // Moves the delete icon to the end of its parent's child order, so it draws over any
            // overlapping sibling and receives touches before it.
            delete.bringToFront();
        }
    }
}
