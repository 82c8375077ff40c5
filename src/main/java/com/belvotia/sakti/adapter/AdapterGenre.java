/*
 * Binds each object of a JSON array to a row with a title and a rounded thumbnail, and opens
 * ViewGenre with the object's target when the thumbnail is tapped. The array is kept as given and
 * read by position, so its length is the item count. Each bind builds a randomly colored TextDraw
 * placeholder, shown while Glide loads or when there is no thumbnail URL. A tap first calls
 * adSakti.showInterstitial(); only a false result starts the activity and, when the context is an
 * Activity, a slide transition.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.ViewGenre;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterGenre extends RecyclerView.Adapter<AdapterGenre.ViewHolder> {

    private final AdSakti adSakti;
    private final JUtils jUtils;
    private final Context context;
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and the click handler then skips the
     * transition override.
     */
    private Activity activity;

    public AdapterGenre(Context context, JSONArray jarr, AdSakti adSakti) {
        this.context = context;
        this.jarr = jarr;
        this.adSakti = adSakti;
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdapterGenre.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_genre, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject json = jarr.getJSONObject(position);

            // Defaults to empty so that a recycled holder does not keep the previous row's title
            // when the key is absent.
            String title = "";
            if (jUtils.has(json, "title")) {
                title = json.getString("title");
            }
            holder.title.setText(title);

            // A new color is picked on every bind, so a row can get a different placeholder color
            // after it scrolls away and back.
            int color = colorGen.getRandomColor();
            TextDraw textDraw = TextDraw.builder()
                    .beginConfig()
                    .endConfig()
                    .buildRoundRect("", color, 0);

            if (jUtils.has(json, "thumbnail")) {
                // Only the first URL in the thumbnail array is used; an empty array or a missing
                // key falls back to the placeholder.
                JSONArray thumbnail = json.getJSONArray("thumbnail");
                if (thumbnail.length() > 0) {
                    String thumbUrl = thumbnail.getString(0);
                    try {
                        // CenterCrop runs before RoundedCorners(16), so the corners are rounded on
                        // the cropped image; DiskCacheStrategy.ALL keeps both the source and the
                        // transformed result on disk.
                        RequestOptions requestOptions = new RequestOptions()
                                .transforms(new CenterCrop(), new RoundedCorners(16))
                                .placeholder(textDraw)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(textDraw);
                    }
                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }
            } else {
                holder.thumb.setImageDrawable(textDraw);
            }

            // Unlike title, target is required: if it is absent, getString throws, the catch below
            // logs it, and no click listener is attached on this bind.
            final String target = json.getString("target");
            holder.thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (! adSakti.showInterstitial()) {
                        Intent intent = new Intent(context, ViewGenre.class);
                        intent.putExtra("genreId", target);
                        context.startActivity(intent);
                        if (activity != null) {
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
        // The count follows the array passed in, so the caller must notify the adapter after
        // changing that array.
        return jarr.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
        }

    }

}
