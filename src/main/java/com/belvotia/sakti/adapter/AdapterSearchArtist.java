/*
 * Builds a list of artist search results from JSON objects passed in one at a time through add(),
 * which skips ids it has already seen. Each time the array length reaches a multiple of 10, add()
 * appends a marker object whose urlSafeName is "ads". Binding turns those markers into banner
 * slots, and other rows show a circular thumbnail and a name. Tapping an artist row first offers
 * AdSakti an interstitial and, if none is shown, opens ViewArtist with the row's urlSafeName as
 * "id".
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.ViewArtist;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSearchArtist extends RecyclerView.Adapter<AdapterSearchArtist.ViewHolder> {
    private final Context context;
    private final AdSakti adSakti;
    private Activity activity;
    private final JUtils jUtils;
    /**
     * Ids already added, used only to drop duplicates; ad markers are never recorded here.
     */
    private final ArrayList<String> listid;
    private final ColorGen colorGen;
    /**
     * Real results and ad markers share this one array, so an index in it is the adapter position.
     */
    private final JSONArray jarr;

    public AdapterSearchArtist(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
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
                .inflate(R.layout.adapter_search_artist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            final JSONObject json = jarr.getJSONObject(position);
            // getString throws when urlSafeName is missing, so such a row ends binding early in
            // the JSONException catch.
            final String urlSafeName = json.getString("urlSafeName");
            // Any row whose urlSafeName equals "ads" is treated as an ad slot: the content is
            // hidden and AdSakti fills the ads container with a banner.
            if (StringUtils.equals(urlSafeName, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.banner(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                String title = "";
                String thumb = "";
                // A missing name or thumbnailUrl falls back to an empty string instead of
                // throwing.
                if (jUtils.has(json, "name")) {
                    title = json.getString("name");
                }
                if (jUtils.has(json, "thumbnailUrl")) {
                    thumb = json.getString("thumbnailUrl");
                }
                int width = 72;
                int height = 72;
                int color = colorGen.getRandomColor();
                TextDraw textDraw = TextDraw.builder()
                        .beginConfig()
                        .width(width)
                        .height(height)
                        .endConfig()
                        .buildRoundRect("", color, 0);
                // The placeholder is a 72 by 72 square, the shape CircleCrop turns into a circle.
                // If Glide throws IllegalArgumentException, the placeholder is set directly.
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .transforms(new CenterCrop(), new CircleCrop())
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
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The artist screen opens only when showInterstitial() returns false;
                        // otherwise the ad takes the tap.
                        if (!adSakti.showInterstitial()) {
                            Intent intent = new Intent(context, ViewArtist.class);
                            intent.putExtra("id", urlSafeName);
                            context.startActivity(intent);
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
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

        private ViewHolder(View itemView) {
            super(itemView);
            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Appends one result and notifies only its position; null, empty or repeated ids are ignored.
     * When the new length is a multiple of 10, an ad marker follows. The tenth result makes the
     * length 10, so an ad goes to index 10. Nine more results make the length 20, so the next ad
     * goes to index 20. Ads therefore follow results 10, 19, 28 and so on.
     */
    public void add(JSONObject data, String id) {
        try {
            if (id != null && !id.isEmpty() && !listid.contains(id)) {
                // The position is read before put, so notifyItemInserted gets the index of the new
                // item.
                int posisi = jarr.length();
                jarr.put(data);
                notifyItemInserted(posisi);
                listid.add(id);
                if ((jarr.length() % 10) == 0) {
                    JSONObject json = new JSONObject();
                    json.put("urlSafeName", "ads");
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
