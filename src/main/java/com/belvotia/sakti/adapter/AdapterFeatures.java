/*
 * Renders a JSONArray of featured entries as cards. Each entry's optional title, first description
 * and first thumbnail fill the card, and its type and target decide what a tap does. Entries of
 * type playlist, artist or video open ViewPlaylist, ViewArtist or ViewVideo with the target as an
 * extra, but only when AdSakti shows no interstitial. The adapter keeps the caller's array without
 * changing it, and getItemCount reads its length. A JSONException during a bind stops that row's
 * binding and is only logged.
 */
package com.belvotia.sakti.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.ViewArtist;
import com.belvotia.sakti.activity.ViewPlaylist;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterFeatures extends RecyclerView.Adapter<AdapterFeatures.ViewHolder> {

    private final Context context;
    /**
     * Held by reference. Each element must be a JSONObject, or getJSONObject throws before any
     * view is touched and a recycled holder keeps its previous row's contents.
     */
    private final JSONArray jarr;
    private final AdSakti adSakti;
    private final JUtils jUtils;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and transitions are then skipped.
     */
    private Activity activity;

    public AdapterFeatures(Context context, JSONArray jarr, AdSakti adSakti) {
        this.context = context;
        this.jarr = jarr;
        this.adSakti = adSakti;
        this.jUtils = new JUtils();
        this.colorGen = ColorGen.MATERIAL;
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_features, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject json = jarr.getJSONObject(position);
            // Hidden until a non-empty description array shows it again, so a recycled holder does
            // not keep an earlier row's subtitle.
            holder.subtitle.setVisibility(View.GONE);
            // Cleared for the same reason; only an entry of a known type sets a click listener.
            holder.root.setOnClickListener(null);

            // A missing title shows empty text rather than the title left over from a recycled
            // row.
            String title = "";
            if (jUtils.has(json, "title")) {
                title = json.getString("title");
            }
            holder.title.setText(title);

            if (jUtils.has(json, "description")) {
                // When present, description must be an array, and only its first element is shown.
                // A two-element array, for example, shows element 0 only.
                JSONArray description = json.getJSONArray("description");
                if (description.length() > 0) {
                    String desc = description.getString(0);
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(desc);
                }
            }


            // The placeholder is 213x120 with square corners, about 16:9 (213 / 120 ≈ 1.78).
            int width = 213;
            int height = 120;
            // A new random color is picked on every bind, so the placeholder color can differ
            // between binds of the same entry.
            int color = colorGen.getRandomColor();
            TextDraw textDraw = TextDraw.builder()
                    .beginConfig()
                    .width(width)
                    .height(height)
                    .endConfig()
                    .buildRoundRect("", color, 0);


            // Only thumbnail[0] is loaded. A missing or empty array falls back to the placeholder.
            if (jUtils.has(json, "thumbnail")) {
                JSONArray thumbnail = json.getJSONArray("thumbnail");
                if (thumbnail.length() > 0) {
                    String thumbUrl = thumbnail.getString(0);
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(16))
                                .placeholder(textDraw)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        // Glide can throw IllegalArgumentException, for example for a destroyed
                        // activity, and the placeholder stands in.
                        holder.thumb.setImageDrawable(textDraw);
                    }
                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }
            } else {
                holder.thumb.setImageDrawable(textDraw);
            }


            // A known type needs a target. Without one, getString throws before the listener is
            // set, so the card stays without a click action.
            if (jUtils.has(json, "type")) {
                String type = json.getString("type");
                // Each screen receives target under a different extra key: playlists for
                // ViewPlaylist, id for ViewArtist and videoId for ViewVideo.
                if (StringUtils.equals(type, "playlist")) {
                    final String target = json.getString("target");
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The playlist screen opens only when showInterstitial returns false.
                            if (!adSakti.showInterstitial()) {
                                Intent intent = new Intent(context, ViewPlaylist.class);
                                intent.putExtra("playlists", target);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        }
                    });
                } else if (StringUtils.equals(type, "artist")) {
                    final String target = json.getString("target");
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!adSakti.showInterstitial()) {
                                Intent intent = new Intent(context, ViewArtist.class);
                                intent.putExtra("id", target);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        }
                    });
                } else if (StringUtils.equals(type, "video")) {
                    final String target = json.getString("target");
                    holder.root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!adSakti.showInterstitial()) {
                                Intent intent = new Intent(context, ViewVideo.class);
                                intent.putExtra("videoId", target);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        }
                    });
                }
            }

        } catch (JSONException e) {
            // Ends this row's binding. Views set before the failing call keep their new values,
            // and the rest keep whatever the recycled holder showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Looks up the card's root, thumbnail, title and subtitle once per inflated layout, and binds
     * reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout root;
        private final ImageView thumb;
        private final TextView title;
        private final TextView subtitle;

        private ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
        }
    }
}
