/*
 * Shows a list of related videos for the player screens that is replaced wholesale, with no ads
 * and no de-duplication. add swaps in a whole JSONArray and redraws every row. onBindViewHolder
 * reads the id, title, thumbnail and nested artist names from each object, then wires a row tap
 * back to whichever of the two player screens was supplied. The VideoPlayer reference takes
 * precedence over the MusicPlayer one when both are non-null.
 */
package com.belvotia.sakti.adapter;

import android.content.Context;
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
import com.belvotia.sakti.activity.MusicPlayer;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.JUtils;
import com.belvotia.sakti.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVideoPlayer extends RecyclerView.Adapter<AdapterVideoPlayer.ViewHolder> {

    private final Context context;
    /**
     * Either player may be null; the click handler calls the first one that is non-null.
     */
    private final VideoPlayer videoPlayer;
    private final MusicPlayer musicPlayer;
    /**
     * Not final because add replaces it. It holds the caller's array reference itself rather than
     * a copy.
     */
    private JSONArray jarr;
    private final JUtils jUtils;
    private final ColorGen colorGen;

    public AdapterVideoPlayer(Context context, VideoPlayer videoPlayer, MusicPlayer musicPlayer) {
        this.context = context;
        this.videoPlayer = videoPlayer;
        this.musicPlayer = musicPlayer;
        jarr = new JSONArray();
        jUtils = new JUtils();
        colorGen = ColorGen.MATERIAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_player, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject json = jarr.getJSONObject(position);
            final String isrc;
            String id = "";
            // The id comes from isrc when present, otherwise from id. Without either it stays
            // empty, and a tap then passes the empty string on.
            if (jUtils.has(json, "isrc"))
                id = json.getString("isrc");
            else if (jUtils.has(json, "id"))
                id = json.getString("id");
            isrc = id;
            String title = "", thumbUrl = "", artis = "";
            if (jUtils.has(json, "title"))
                title = json.getString("title");
            if (jUtils.has(json, "thumbnailUrl"))
                thumbUrl = json.getString("thumbnailUrl");
            // Artists are objects with a nested basicMeta holding the name, while title and
            // thumbnailUrl sit directly on the entry.
            if (jUtils.has(json, "artists")) {
                JSONArray artists = json.getJSONArray("artists");
                for (int i = 0; i < artists.length(); i++) {
                    JSONObject jartis = artists.getJSONObject(i);
                    if (jUtils.has(jartis, "basicMeta")) {
                        JSONObject abasicMeta = jartis.getJSONObject("basicMeta");
                        if (jUtils.has(abasicMeta, "name"))
                            artis += abasicMeta.getString("name") + ", ";
                    }
                }
            }
            int width = 120;
            int height = 67;
            int color = colorGen.getRandomColor();
            // A random-colour rounded rectangle with no text serves as placeholder and fallback
            // thumbnail.
            TextDraw textDraw = TextDraw.builder().beginConfig()
                    .width(width).height(height)
                    .endConfig()
                    .buildRoundRect("", color, 0);
            try {
                RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumbUrl).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException ex) {
                // Used when Glide throws IllegalArgumentException, so the reused view does not
                // keep a stale thumbnail.
                holder.thumb.setImageDrawable(textDraw);
            }
            holder.title.setText(title);
            // Trims the trailing ", " from the joined names, so "A, B, " becomes "A, B"; skipped
            // when no names were found.
            if (!artis.isEmpty())
                artis = artis.substring(0, artis.length() - 2);
            holder.artists.setText(artis);
            // Forwards the resolved id to onRelateClick on the player screen. With both players
            // null the tap does nothing.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoPlayer != null)
                        videoPlayer.onRelateClick(isrc);
                    else if (musicPlayer != null)
                        musicPlayer.onRelateClick(isrc);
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
     * Replaces the whole data set; notifyDataSetChanged is used because the count and every
     * position may change.
     */
    public void add(JSONArray jsonArray) {
        jarr = jsonArray;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of adapter_video_player, which has only a content row and no ad container.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView artists;

        private ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            artists = itemView.findViewById(R.id.artists);
        }
    }
}
