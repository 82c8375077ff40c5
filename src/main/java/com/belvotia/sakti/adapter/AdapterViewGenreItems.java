/*
 * Feeds a RecyclerView of mixed genre entries, artists, playlists and videos, from a growing
 * JSONArray, and inserts an ad row at every twelfth slot. add drops null, empty or repeated ids,
 * appends the entry and notifies the view. onBindViewHolder reads the same array by position and
 * keys each row on its "target" value. Each row has an ad container and a content container, and
 * binding shows one of them. The entry's "type" decides where a tap on the text goes and whether a
 * tap on the thumbnail starts playback. Every tap first offers an interstitial ad and acts only
 * when none is shown.
 */
package com.belvotia.sakti.adapter;

import android.annotation.SuppressLint;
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
import com.belvotia.sakti.activity.ViewArtist;
import com.belvotia.sakti.activity.ViewPlaylist;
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

/**
 * One layout serves both row kinds, so any holder can be rebound as an ad row or a content row.
 */
public class AdapterViewGenreItems extends RecyclerView.Adapter<AdapterViewGenreItems.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final Preference preference;
    private final JUtils jUtils;
    /**
     * Ids passed to add, checked there to reject duplicates; ad rows are not recorded here.
     */
    private final ArrayList<String> listid;
    /**
     * Backing list for every row, content and ad alike; an index here is the adapter position.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, because the cast below fails and is only
     * logged; the slide transitions are then skipped.
     */
    private Activity activity;

    public AdapterViewGenreItems(Context context, AdSakti adSakti) {
        super();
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_view_genre_items, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Every row, ad rows included, must carry "target". Without it getString throws
            // JSONException and the bind stops with only a stack trace printed.
            JSONObject json = jarr.getJSONObject(position);
            final String target = json.getString("target");
            // Ad rows are the entries add inserts with target "ads"; the banner is requested into
            // the ad container on each bind of such a row.
            if (StringUtils.equals(target, "ads")){
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.banner(holder.ads);
            }else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                String title = "";
                String thumbUrl = "";
                String subtitle = "";
                // Without a "type" key, no click listeners are set here, and the title, thumbnail
                // and subtitle stay empty. Those of a recycled row are cleared first.
                holder.content.setOnClickListener(null);
                holder.thumb.setOnClickListener(null);
                if (jUtils.has(json, "type")) {
                    // type is final so the listeners created below can still read it when a tap
                    // comes later.
                    final String type = json.getString("type");

                    if (jUtils.has(json, "title"))
                        title = json.getString("title");

                    // Only the first thumbnail URL is used; an empty array leaves thumbUrl empty
                    // and only the placeholder shows.
                    if (jUtils.has(json, "thumbnail")) {
                        JSONArray thumbnail = json.getJSONArray("thumbnail");
                        if (thumbnail.length()>0)
                            thumbUrl = thumbnail.getString(0);
                    }

                    // Description entries are joined with ", " after each one. For example,
                    // ["Pop", "Rock"] builds "Pop, Rock, ".
                    if (jUtils.has(json, "description")) {
                        JSONArray description = json.getJSONArray("description");
                        for (int i=0;i<description.length();i++){
                            subtitle+=description.getString(i)+", ";
                        }
                    }

                    // Drops the trailing separator, turning "Pop, Rock, " into "Pop, Rock". An
                    // absent or empty description leaves subtitle empty and skips this step.
                    if (!subtitle.isEmpty())
                        subtitle = subtitle.substring(0, subtitle.length()-2);

                    // Only artist, playlist and video get a text-area listener; any other type
                    // keeps the cleared one. target is passed under a different extra key for each
                    // screen: "id", "playlists" or "videoId".
                    if (StringUtils.equals(type, "artist")){
                        holder.content.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                if (adSakti.showInterstitial()) {
                                    // nothing
                                } else {
                                    Intent intent = new Intent(context, ViewArtist.class);
                                    intent.putExtra("id", target);
                                    context.startActivity(intent);
                                    if (activity != null)
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        });
                    }else if (StringUtils.equals(type, "playlist")){
                        holder.content.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                if (adSakti.showInterstitial()) {
                                    // nothing
                                } else {
                                    Intent intent = new Intent(context, ViewPlaylist.class);
                                    intent.putExtra("playlists", target);
                                    context.startActivity(intent);
                                    if (activity != null)
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        });
                    }else if (StringUtils.equals(type, "video")){
                        holder.content.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                if (adSakti.showInterstitial()) {
                                    // nothing
                                } else {
                                    Intent intent = new Intent(context, ViewVideo.class);
                                    intent.putExtra("videoId", target);
                                    context.startActivity(intent);
                                    if (activity != null)
                                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            }
                        });
                    }

                    // This listener is set for every row that has a type, but it acts only for
                    // playlist and video. On an artist row, a thumbnail tap does nothing beyond
                    // the interstitial check.
                    holder.thumb.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            if (adSakti.showInterstitial()) {
                                // nothing
                            } else {
                                if (StringUtils.equals(type, "playlist")||StringUtils.equals(type, "video")) {
                                    // 0: video activity, 1: video popup, 2: audio popup
                                    switch (preference.getVideoPlayer()) {
                                        // Each case passes target as videoId or playlistId
                                        // according to type, so one player path serves both kinds.
                                        // A preference value outside 0 to 2 starts nothing.
                                        case 0: {
                                            Intent videoActivity = new Intent(context, VideoPlayer.class);
                                            if (StringUtils.equals(type, "video"))
                                                videoActivity.putExtra("videoId", target);
                                            else if (StringUtils.equals(type, "playlist"))
                                                videoActivity.putExtra("playlistId", target);
                                            context.startActivity(videoActivity);
                                            if (activity != null)
                                                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                            break;
                                        }

                                        case 1: {
                                            Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                                            videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                                            if (StringUtils.equals(type, "video"))
                                                videoPopup.putExtra("videoId", target);
                                            else if (StringUtils.equals(type, "playlist"))
                                                videoPopup.putExtra("playlistId", target);
                                            context.startService(videoPopup);
                                            break;
                                        }

                                        case 2: {
                                            Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                            audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                            if (StringUtils.equals(type, "video"))
                                                audioPopup.putExtra("videoId", target);
                                            else if (StringUtils.equals(type, "playlist"))
                                                audioPopup.putExtra("playlistId", target);
                                            // Only the audio path adds showPopUp, and it is set
                                            // for both videos and playlists.
                                            audioPopup.putExtra("showPopUp", true);
                                            context.startService(audioPopup);
                                            break;
                                        }

                                    }

                                }
                            }
                        }
                    });

                }

                int width = 120;
                int height = 67;
                // The placeholder colour is picked anew on every bind, so a row may get a
                // different colour when it is rebound.
                int color = colorGen.getRandomColor();
                TextDraw textDraw = TextDraw.builder()
                        .beginConfig()
                        .width(width)
                        .height(height)
                        .endConfig()
                        .buildRoundRect("", color, 0);
                // If Glide rejects the request with IllegalArgumentException, the coloured
                // placeholder is set on the thumbnail directly instead.
                try {
                    @SuppressLint("CheckResult") RequestOptions requestOptions = new RequestOptions()
                            .transforms(new CenterCrop(), new RoundedCorners(16))
                            .placeholder(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);

                    Glide.with(context)
                            .load(thumbUrl)
                            .apply(requestOptions)
                            .into(holder.thumb);
                }catch (IllegalArgumentException e){
                    holder.thumb.setImageDrawable(textDraw);
                }

                holder.title.setText(title);
                // Hiding an empty subtitle also clears a recycled holder's old text from view,
                // since setText runs only when there is something to show.
                if (!subtitle.isEmpty()){
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(subtitle);
                }else {
                    holder.subtitle.setVisibility(View.GONE);
                }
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
     * Appends one content row; id serves only for the duplicate check, while data is what the row
     * binds. After that, whenever the array length is a multiple of 12, an ad row follows. For
     * example, the 12th item leaves the length at 12, so an ad goes to index 12. Eleven more items
     * bring it to 24 and the next ad lands at index 24.
     */
    public void add(JSONObject data, String id) {
        try {
            if (!(id!=null&&!id.isEmpty())||
                    listid.contains(id))
                return;

            int posisi = jarr.length();
            jarr.put(data);
            // Notifying right after each put keeps the adapter's count and the array in step one
            // row at a time.
            notifyItemInserted(posisi);
            listid.add(id);

            if (jarr.length() % 12 == 0){
                JSONObject json = new JSONObject();
                // The ad entry carries "target" so that getString in onBindViewHolder succeeds and
                // the equals check there picks it out.
                json.put("target", "ads");
                int adposisi = jarr.length();
                jarr.put(json);
                notifyItemInserted(adposisi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds both containers of the single layout plus the subtitle line; onBindViewHolder toggles
     * their visibility for each row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView subtitle;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = (LinearLayout) itemView.findViewById(R.id.ads);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        }
    }

}
