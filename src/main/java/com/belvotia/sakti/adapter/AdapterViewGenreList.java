/*
 * Binds a JSON array of genre containers to card rows and opens a container's items on tap.
 * onBindViewHolder reads one container and scans its "items" array once to pick a picture and
 * build a preview subtitle. It then loads that picture through Glide over a coloured placeholder
 * and wires the card. A tap first asks adSakti to show an interstitial. Only when none is shown
 * does it start ViewGenreItems with genreId, the container's id and its title, sliding the screen
 * in when context is an Activity.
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
import com.belvotia.sakti.activity.ViewGenreItems;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per genre container: its title, the first item's thumbnail and the titles of its first
 * few items. A tap opens ViewGenreItems for the container unless an interstitial is shown instead.
 */
public class AdapterViewGenreList extends RecyclerView.Adapter<AdapterViewGenreList.ViewHolder> {

    // How many item titles a row lists.
    private static final int PREVIEW = 3;

    /**
     * Used for Glide requests and for starting ViewGenreItems.
     */
    private final Context context;
    private final JSONArray jarr;
    private final AdSakti adSakti;
    private final String genreId;
    private final JUtils jUtils;
    private final ColorGen colorGen;
    /**
     * Set only when context is an Activity; otherwise it stays null and the slide transition is
     * skipped.
     */
    private Activity activity;

    public AdapterViewGenreList(Context context, JSONArray jarr, AdSakti adSakti, String genreId) {
        this.context = context;
        this.jarr = jarr;
        this.adSakti = adSakti;
        this.genreId = genreId;
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
        // For a context that is not an Activity, the cast throws ClassCastException, which is
        // caught so the adapter is still built.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_view_genre_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A JSONException anywhere in this bind, including a missing "id", skips the remaining
            // steps, so a recycled row can keep its previous picture as well as its previous
            // listener.
            JSONObject json = jarr.getJSONObject(position);
            String title = "";
            if (jUtils.has(json, "title")) {
                title = json.getString("title");
            }
            holder.title.setText(title);

            // The first item with a thumbnail gives the row's picture; the first few item titles
            // are joined with ", ".
            String thumbUrl = "";
            StringBuilder subtitle = new StringBuilder();
            if (jUtils.has(json, "items")) {
                JSONArray items = json.getJSONArray("items");
                // The loop visits every item even after the picture and preview are settled. For
                // example, with 10 items where only the 4th and later have thumbnails, the row
                // gets the 4th item's first thumbnail and the titles of items 0 to 2.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Because of the thumbUrl.isEmpty() check, later items never replace the first
                    // picture found. An empty thumbnail array, or an empty first string, lets the
                    // search go on to the next item.
                    if (thumbUrl.isEmpty() && jUtils.has(item, "thumbnail")) {
                        JSONArray thumbnail = item.getJSONArray("thumbnail");
                        if (thumbnail.length() > 0) {
                            thumbUrl = thumbnail.getString(0);
                        }
                    }
                    // PREVIEW counts positions, not titles: if item 1 has no title, the subtitle
                    // lists only items 0 and 2, such as "A, C", and item 3 is not used.
                    if (i < PREVIEW && jUtils.has(item, "title")) {
                        // The separator goes before every title except the first, so "A" and "B"
                        // give "A, B" with no trailing comma.
                        if (subtitle.length() > 0) {
                            subtitle.append(", ");
                        }
                        subtitle.append(item.getString("title"));
                    }
                }
            }
            holder.subtitle.setText(subtitle.toString());

            int color = colorGen.getRandomColor();
            TextDraw textDraw = TextDraw.builder()
                    .beginConfig()
                    .width(120)
                    .height(67)
                    .endConfig()
                    .buildRoundRect("", color, 0);

            if (!thumbUrl.isEmpty()) {
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .transforms(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    // textDraw shows while loading. If Glide throws IllegalArgumentException for
                    // the request, the catch below sets the tile directly.
                    Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
                } catch (IllegalArgumentException e) {
                    holder.thumb.setImageDrawable(textDraw);
                }
            } else {
                holder.thumb.setImageDrawable(textDraw);
            }

            // "id" is required: without it no listener is set for this bind.
            final String itemId = json.getString("id");
            // Copied into a final local for the listener. A container without a title sends "" as
            // itemTitle.
            final String itemTitle = title;
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When showInterstitial returns true the ad takes this tap, and the genre does
                    // not open until a later tap finds no ad shown.
                    if (!adSakti.showInterstitial()) {
                        Intent intent = new Intent(context, ViewGenreItems.class);
                        intent.putExtra("genreId", genreId);
                        intent.putExtra("itemId", itemId);
                        intent.putExtra("itemTitle", itemTitle);
                        context.startActivity(intent);
                        if (activity != null) {
                            // Called right after startActivity so the slide applies to this
                            // launch. It needs an Activity, hence the null check.
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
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
        return jarr.length();
    }

    /**
     * Looks up the card, image and two texts once per inflated row, so binds reuse them.
     */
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
