/*
 * Binds a JSON array of promoted items to RecyclerView rows. onCreateViewHolder inflates a row and
 * caches its views in ViewHolder. onBindViewHolder then reads the item at the row's position,
 * fills both texts, loads the icon through Glide over a coloured placeholder tile, and sets or
 * clears the card's tap listener. getItemCount follows jarr.length(), so the row count matches the
 * array passed in.
 */
package com.belvotia.sakti.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per promoted item of jarr: "icon", "title" and "description", each optional. A tap
 * opens the item's "url" with ACTION_VIEW when it has one.
 */
public class AdapterPromote extends RecyclerView.Adapter<AdapterPromote.ViewHolder> {

    /**
     * Used both for Glide requests and to start the ACTION_VIEW activity on a tap.
     */
    private final Context context;
    private final JSONArray jarr;
    private final JUtils jUtils;
    private final ColorGen colorGen;

    public AdapterPromote(Context context, JSONArray jarr) {
        this.context = context;
        this.jarr = jarr;
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A JSONException here or on any later get skips the rest of the bind, so a recycled
            // row keeps the texts, image and listener it showed before.
            JSONObject json = jarr.getJSONObject(position);
            // Missing keys leave "" in place, and the isEmpty checks below send those cases to the
            // fallback paths.
            String title = "";
            String description = "";
            String thumb = "";
            String url = "";
            if (jUtils.has(json, "title")) title = json.getString("title");
            if (jUtils.has(json, "description")) description = json.getString("description");
            if (jUtils.has(json, "icon")) thumb = json.getString("icon");
            if (jUtils.has(json, "url")) url = json.getString("url");

            holder.title.setText(title);
            holder.subtitle.setText(description);

            // buildRoundRect with empty text draws a plain tile in a colour drawn anew on each
            // bind, so a row scrolled away and back can change colour.
            int width = 120;
            int height = 67;
            int color = colorGen.getRandomColor();
            TextDraw textDraw = TextDraw.builder()
                    .beginConfig()
                    .width(width)
                    .height(height)
                    .endConfig()
                    .buildRoundRect("", color, 0);

            // Glide shows textDraw while the icon loads. If Glide rejects the request with
            // IllegalArgumentException, the tile is set directly instead.
            if (!thumb.isEmpty()) {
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

            // Copied into a final local so the anonymous listener can capture it.
            final String link = url;
            if (!link.isEmpty()) {
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the link, the tap only logs the exception.
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Clearing is needed because rows are recycled: without it, a row with no url
                // would keep the link of the item it showed earlier.
                holder.cardView.setOnClickListener(null);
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
     * Looks up the card, image and two texts once per inflated row, so binds do not search the
     * layout again.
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
