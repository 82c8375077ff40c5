/*
 * Builds a list of playlist search results from JSON objects added one at a time through add().
 * add() drops repeated ids and, whenever the array length reaches a multiple of 10, appends a
 * marker whose playlistId is "ads". Binding shows those markers as banner slots and other rows as
 * a card with thumbnail, title, description and video count. Tapping the card opens ViewPlaylist,
 * while tapping the thumbnail plays the whole playlist in the player chosen in Preference. Both
 * taps first offer AdSakti an interstitial and do nothing else when one is shown.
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
import com.belvotia.sakti.activity.ViewPlaylist;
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

public class AdapterSearchPlaylist extends RecyclerView.Adapter<AdapterSearchPlaylist.ViewHolder> {
    private final Context context;
    private final AdSakti adSakti;
    /**
     * Null when the context is not an Activity; the slide transitions are then skipped.
     */
    private Activity activity;
    private final Preference preference;
    private final JUtils jUtils;
    /**
     * Ids already accepted by add(), kept only for duplicate checks; ad markers are not recorded.
     */
    private final ArrayList<String> listid;
    private final ColorGen colorGen;
    /**
     * Holds results and ad markers together, so an index here is the adapter position.
     */
    private final JSONArray jarr;

    public AdapterSearchPlaylist(Context context, AdSakti adSakti) {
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
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_search_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            final JSONObject json = jarr.getJSONObject(position);
            // playlistId is read with getString, so an object without it ends binding early in the
            // JSONException catch.
            final String playlistId = json.getString("playlistId");
            // A playlistId equal to "ads" selects the ad layout: the content block is hidden and
            // AdSakti fills the ads container with a banner.
            if (StringUtils.equals(playlistId, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.banner(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                String title = "";
                String thumb = "";
                String desc = "";
                // Optional fields get defaults so a missing key does not throw. videoCount stays
                // "0" when absent and is still shown as a format argument of the videos string.
                String videoCount = "0";
                if (jUtils.has(json, "title")) {
                    title = json.getString("title");
                }
                if (jUtils.has(json, "image_url")) {
                    thumb = json.getString("image_url");
                }
                if (jUtils.has(json, "description")) {
                    desc = json.getString("description");
                }
                if (jUtils.has(json, "videoCount")) {
                    videoCount = json.getString("videoCount");
                }
                // 120 by 67 is close to 16:9. A new random color on each bind means the
                // placeholder color can change when a row is rebound.
                int width = 120;
                int height = 67;
                int color = colorGen.getRandomColor();
                TextDraw textDraw = TextDraw.builder()
                        .beginConfig()
                        .width(width)
                        .height(height)
                        .endConfig()
                        .buildRoundRect("", color, 0);
                // Glide center-crops the image, rounds it with radius 16 and caches both source
                // and transformed data on disk. An IllegalArgumentException falls back to the
                // placeholder.
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .transforms(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide
                            .with(context)
                            .load(thumb)
                            .apply(requestOptions)
                            .into(holder.thumb);
                } catch (IllegalArgumentException e) {
                    holder.thumb.setImageDrawable(textDraw);
                }
                holder.title.setText(title);
                holder.desc.setText(desc);
                holder.count.setText(context.getResources().getString(R.string.videos, videoCount));
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            Intent intent = new Intent(context, ViewPlaylist.class);
                            // The detail screen gets the id under the key "playlists", while the
                            // player intents below use "playlistId".
                            intent.putExtra("playlists", playlistId);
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
                            // 0 opens the VideoPlayer activity, 1 starts VideoPlayerServices, and
                            // 2 starts MusicPlayerServices with showPopUp set. Each gets the
                            // playlist id rather than a single video; any other value starts
                            // nothing.
                            switch (preference.getVideoPlayer()) {
                                case 0:
                                    Intent videoActivity = new Intent(context, VideoPlayer.class);
                                    videoActivity.putExtra("playlistId", playlistId);
                                    context.startActivity(videoActivity);
                                    if (activity != null) {
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    }
                                    break;
                                case 1:
                                    Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                                    videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                                    videoPopup.putExtra("playlistId", playlistId);
                                    context.startService(videoPopup);
                                    break;
                                case 2:
                                    Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                    audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                    audioPopup.putExtra("playlistId", playlistId);
                                    audioPopup.putExtra("showPopUp", true);
                                    context.startService(audioPopup);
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

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView desc;
        private final TextView count;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            desc = itemView.findViewById(R.id.desc);
            count = itemView.findViewById(R.id.count);
        }
    }

    /**
     * Appends one result if its id is non-null, non-empty and new, then checks the new length. Ten
     * accepted results make the length 10, so an ad marker goes to index 10. Nine more make it 20,
     * so the next marker goes to index 20. Markers therefore follow results 10, 19, 28 and onward.
     */
    public void add(JSONObject data, String id) {
        try {
            if (id != null && !id.isEmpty() && !listid.contains(id)) {
                // The index is read before put, so notifyItemInserted receives the new item's
                // position.
                int posisi = jarr.length();
                jarr.put(data);
                notifyItemInserted(posisi);
                listid.add(id);
                // Only the length after the real insert is tested. Adding the marker itself, which
                // makes the length 11, 21 and so on, never triggers a second marker.
                if ((jarr.length() % 10) == 0) {
                    JSONObject json = new JSONObject();
                    json.put("playlistId", "ads");
                    int adposisi = jarr.length();
                    jarr.put(json);
                    notifyItemInserted(adposisi);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
