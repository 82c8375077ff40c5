/*
 * Backs a RecyclerView of flat search-result video objects and mixes banner-ad rows in among them.
 * Callers feed rows one at a time through add. It drops entries with an empty or already-seen id,
 * and it appends a marker object whose isrc is "ads" whenever the array length reaches a multiple
 * of ten. onBindViewHolder then either hands the row's ad container to AdSakti or fills in the
 * title, the joined artist names and a Glide thumbnail. Taps on the row or the thumbnail first go
 * through AdSakti.showInterstitial and only navigate when it returns false; the thumbnail tap
 * follows the player choice stored in Preference.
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

public class AdapterSearchVideo extends RecyclerView.Adapter<AdapterSearchVideo.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final Preference preference;
    private final JUtils jUtils;
    /**
     * Holds the ids already accepted by add. Ad markers never enter it, so only real rows are
     * de-duplicated.
     */
    private final ArrayList<String> listid;
    /**
     * Holds result objects and ad markers together in display order; its length is the item count,
     * ads included.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the adapter is built with a non-Activity context, and the slide transitions
     * are then skipped.
     */
    private Activity activity;

    public AdapterSearchVideo(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        preference = new Preference(context);
        jUtils = new JUtils();
        listid = new ArrayList<>();
        jarr = new JSONArray();
        colorGen = ColorGen.MATERIAL;
        // A failed cast is caught and printed, so construction still succeeds with activity left
        // null.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // A JSONException anywhere in this block, such as a row without isrc, ends the bind
            // early. The recycled holder then keeps whatever it showed last.
            JSONObject json = jarr.getJSONObject(position);
            final String isrc = json.getString("isrc");
            // Markers made in add carry isrc "ads". Both containers are set each time because a
            // holder may be recycled from either kind of row.
            if (StringUtils.equals(isrc, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.banner(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                String title = "", thumbUrl = "", artis = "";
                if (jUtils.has(json, "title")) title = json.getString("title");
                if (jUtils.has(json, "thumbnailUrl")) thumbUrl = json.getString("thumbnailUrl");
                // Each artist object adds its name followed by ", ". Artists without a name are
                // skipped.
                if (jUtils.has(json, "artists")) {
                    JSONArray artists = json.getJSONArray("artists");
                    for (int i = 0; i < artists.length(); i++) {
                        JSONObject jartis = artists.getJSONObject(i);
                        if (jUtils.has(jartis, "name"))
                            artis += jartis.getString("name") + ", ";
                    }
                }
                int width = 120;
                int height = 67;
                int color = colorGen.getRandomColor();
                // A rounded rectangle with a random colour and no text is the thumbnail
                // placeholder, and also the image used when Glide throws.
                TextDraw textDraw = TextDraw.builder().beginConfig()
                        .width(width).height(height)
                        .endConfig()
                        .buildRoundRect("", color, 0);
                try {
                    RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    // The cached thumbnail is centre-cropped with 16-pixel rounded corners and
                    // replaces the placeholder once it loads.
                    Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
                } catch (IllegalArgumentException ex) {
                    // If Glide rejects the request with IllegalArgumentException, the placeholder
                    // is set directly so the slot does not keep the previous row's image.
                    holder.thumb.setImageDrawable(textDraw);
                }
                holder.title.setText(title);
                // Drops the trailing ", " left by the loop, so "A, B, " becomes "A, B". The empty
                // check prevents a substring on a string shorter than two characters.
                if (!artis.isEmpty()) artis = artis.substring(0, artis.length() - 2);
                holder.artists.setText(artis);
                // A row tap opens ViewVideo with the isrc as videoId. If an interstitial is shown
                // instead, nothing is opened.
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            Intent intent = new Intent(context, ViewVideo.class);
                            intent.putExtra("videoId", isrc);
                            context.startActivity(intent);
                            if (activity != null)
                                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                });
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            Intent intent;
                            // 0 opens the VideoPlayer activity, 1 asks VideoPlayerServices to
                            // play, and 2 asks MusicPlayerServices to play with showPopUp set. Any
                            // other stored value does nothing.
                            switch (preference.getVideoPlayer()) {
                                case 0:
                                    intent = new Intent(context, VideoPlayer.class);
                                    intent.putExtra("videoId", isrc);
                                    context.startActivity(intent);
                                    if (activity != null)
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                                case 1:
                                    intent = new Intent(context, VideoPlayerServices.class);
                                    intent.setAction(VideoPlayerServices.PLAY_VIDEO);
                                    intent.putExtra("videoId", isrc);
                                    context.startService(intent);
                                    break;
                                case 2:
                                    intent = new Intent(context, MusicPlayerServices.class);
                                    intent.setAction(MusicPlayerServices.PLAY_VIDEO);
                                    intent.putExtra("videoId", isrc);
                                    intent.putExtra("showPopUp", true);
                                    context.startService(intent);
                                    break;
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
     * Precondition: data must carry an isrc string for onBindViewHolder to render it. Null, empty
     * or repeated ids are ignored without notice.
     */
    public void add(JSONObject data, String id) {
        try {
            if (id != null && !id.isEmpty()) {
                if (!listid.contains(id)) {
                    // The index is captured before put, so notifyItemInserted reports the position
                    // of the new row.
                    int posisi = jarr.length();
                    jarr.put(data);
                    notifyItemInserted(posisi);
                    listid.add(id);
                    // Ad entries count toward the length. After ten results the length is 10 and
                    // an ad goes in at index 10. The length then reaches 20 after nine more
                    // results, so every later ad follows nine results.
                    if (jarr.length() % 10 == 0) {
                        JSONObject json = new JSONObject();
                        json.put("isrc", "ads");
                        int adposisi = jarr.length();
                        jarr.put(json);
                        notifyItemInserted(adposisi);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the views of adapter_search_video. The ads and content containers share one layout
     * and are shown one at a time per row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView artists;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            artists = itemView.findViewById(R.id.artists);
        }
    }
}
