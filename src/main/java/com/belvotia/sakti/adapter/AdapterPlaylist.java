/*
 * Shows the videos saved in one local playlist as cards. Rows come from PlaylistDB as string maps
 * keyed "videoId", "title", "thumb" and "artist". Each bound row sets up three tap targets: the
 * card opens the video detail screen, the thumbnail starts playback in the player chosen in
 * Preference, and the overflow icon opens a delete/move menu. Every tap first offers AdSakti an
 * interstitial and does nothing else when one is shown. Delete and move write through PlaylistDB
 * and then reload the whole list, so after an edit the adapter's list matches the database.
 */
package com.belvotia.sakti.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.dialog.DialogSelectPlaylist;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.Preference;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPlaylist extends RecyclerView.Adapter<AdapterPlaylist.ViewHolder> {
    private final Context context;
    private final AdSakti adSakti;
    private final Preference preference;
    private final ColorGen colorGen;
    private final PlaylistDB playlistDB;
    /**
     * Stays null when the context is not an Activity; each transition call checks for that and
     * skips the animation.
     */
    private Activity activity;
    private final int playlistId;
    /**
     * Snapshot of the playlist rows read from the database; refresh() replaces it rather than
     * editing it in place.
     */
    private ArrayList<HashMap<String, String>> list;

    /**
     * The rows are read once here, so the adapter starts filled without a separate load call.
     */
    public AdapterPlaylist(Context context, AdSakti adSakti, int playlistId, PlaylistDB playlistDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.playlistId = playlistId;
        this.playlistDB = playlistDB;
        preference = new Preference(context);
        list = playlistDB.list(playlistId);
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
                .inflate(R.layout.adapter_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap<String, String> map = list.get(position);
        final String videoId = map.get("videoId");
        final String title = map.get("title");
        final String thumb = map.get("thumb");
        final String artist = map.get("artist");

        holder.title.setText(title);
        // 120 by 67 gives a ratio of about 1.79, close to 16:9, for the placeholder shown before
        // or instead of the thumbnail.
        int width = 120;
        int height = 67;
        // A new random color is picked on each bind, so a recycled or rebound row can change
        // placeholder color.
        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .endConfig()
                .buildRoundRect("", color, 0);
        // An empty thumbnail URL skips Glide and shows only the colored placeholder.
        if (!thumb.isEmpty()) {
            // Glide center-crops the image, rounds it with radius 16 and caches both source and
            // transformed data on disk. If Glide throws IllegalArgumentException for this request,
            // the catch sets the placeholder directly.
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context)
                        .load(thumb)
                        .apply(requestOptions)
                        .into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }
        holder.artist.setText(artist);
        // A new popup is built on every bind and captures this row's videoId, so menu actions
        // target the video the row shows now.
        final PopupMenu popupMenu = new PopupMenu(context, holder.more);
        popupMenu.getMenuInflater().inflate(R.menu.popup_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Deletes from this playlist, then reloads the list and redraws every row.
                        playlistDB.delete(videoId, playlistId);
                        refresh();
                        break;
                    case R.id.move:
                        // Moving waits on the dialog: the row moves only when the dialog calls
                        // back with the chosen playlist id.
                        DialogSelectPlaylist dialogSelectPlaylist = new DialogSelectPlaylist(context);
                        dialogSelectPlaylist.SelectListener(new DialogSelectPlaylist.SelectListener() {
                            @Override
                            public void onSelect(int id) {
                                moveToPls(videoId, id);
                            }
                        });
                        dialogSelectPlaylist.show();
                        break;
                }
                // Returning true marks every menu click as handled, including ids the switch does
                // not match.
                return true;
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When showInterstitial() returns true, the ad takes this tap and the menu is not
                // opened.
                if (!adSakti.showInterstitial()) {
                    popupMenu.show();
                }
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    // The stored player choice picks the route: 0 opens the full-screen
                    // VideoPlayer activity, 1 starts VideoPlayerServices, and 2 starts
                    // MusicPlayerServices with showPopUp set. Any other value starts nothing.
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

    /**
     * Holds the row's views, looked up once per inflated layout so binding does not repeat
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView artist;
        private final ImageView more;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            artist = itemView.findViewById(R.id.artist);
            more = itemView.findViewById(R.id.more);
            // Moves the overflow icon to the top of its parent's child order, so it is drawn over
            // its siblings and gets touches before them.
            more.bringToFront();
        }
    }

    /**
     * Passes the target id as a string together with the current playlist id, then reloads the
     * list. The moved row disappears here if the database no longer lists it under playlistId.
     */
    private void moveToPls(String videoId, int plsId) {
        playlistDB.updatePls(videoId, String.valueOf(plsId), playlistId);
        refresh();
    }

    /**
     * Uses a full reload and notifyDataSetChanged because a delete or move can shift every later
     * position.
     */
    private void refresh() {
        list = playlistDB.list(playlistId);
        notifyDataSetChanged();
    }
}
