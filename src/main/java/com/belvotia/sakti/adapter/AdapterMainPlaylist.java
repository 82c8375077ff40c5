/*
 * Lists playlist rows from mainPlayListDB, each a map with id, type, playlistId, title and thumb,
 * and gives every row a thumbnail, a popup menu and a card tap. Rows of type "1" show their
 * playlistId and open ViewPlaylist. Rows of type "2" open Playlist with the numeric id and the
 * title. The popup either deletes a row from both mainPlayListDB and playlistDB or edits it
 * through DialogPlaylist, and both paths call refresh() to reload from mainPlayListDB. Card taps
 * go through adSakti.showInterstitial() first and navigate only when it returns false.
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
import com.belvotia.sakti.activity.Playlist;
import com.belvotia.sakti.activity.ViewPlaylist;
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.database.PlaylistDB;
import com.belvotia.sakti.dialog.DialogPlaylist;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AdapterMainPlaylist extends RecyclerView.Adapter<AdapterMainPlaylist.ViewHolder> {

    private final AdSakti adSakti;
    private final ColorGen colorGen;
    private final Context context;
    private final MainPlayListDB mainPlayListDB;
    /**
     * Built here from the context instead of being passed in, and used only to delete entries that
     * share a row's id.
     */
    private final PlaylistDB playlistDB;
    private Activity activity;
    /**
     * Replaced wholesale by refresh() and never edited in place.
     */
    private ArrayList<HashMap<String, String>> list;

    public AdapterMainPlaylist(Context context, AdSakti adSakti, MainPlayListDB mainPlayListDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.mainPlayListDB = mainPlayListDB;
        playlistDB = new PlaylistDB(context);
        list = mainPlayListDB.list();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public AdapterMainPlaylist.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // The id must be a decimal integer string; a missing or non-numeric value makes parseInt
        // throw and the bind fails.
        final int id = Integer.parseInt(map.get("id"));
        final String type = map.get("type");
        final String playlistId = map.get("playlistId");
        final String title = map.get("title");
        String thumb = map.get("thumb");

        holder.title.setText(title);

        int width = 120;
        int height = 67;
        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .endConfig()
                .buildRoundRect("", color, 0);

        // thumb must be non-null; an empty string shows the placeholder without calling Glide.
        if (! thumb.isEmpty()) {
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

        // A new PopupMenu anchored to the more icon is built on every bind, so a recycled holder's
        // menu always acts on the row now bound to it.
        final PopupMenu popupMenu = new PopupMenu(context, holder.more);
        // StringUtils.equals accepts a null type, which takes the else branch and gets
        // popup_main_playlist_with_edit.
        if (StringUtils.equals(type, "1")) {
            holder.playlistid.setVisibility(View.VISIBLE);
            holder.playlistid.setText(playlistId);
            popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist, popupMenu.getMenu());
        } else {
            holder.playlistid.setVisibility(View.GONE);
            popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist_with_edit, popupMenu.getMenu());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Both deletes use the same id as a string. For example, id 7 removes "7" from
                    // mainPlayListDB and, through deletePls, from playlistDB; refresh then
                    // rebuilds the whole list.
                    case R.id.delete:
                        mainPlayListDB.delete(String.valueOf(id));
                        playlistDB.deletePls(String.valueOf(id));
                        refresh();
                        break;
                    case R.id.edit:
                        DialogPlaylist dialogPlaylist = new DialogPlaylist(context, id);
                        // The list is reloaded only when the dialog calls onSave.
                        dialogPlaylist.DialogListener(new DialogPlaylist.DialogListener() {
                            @Override
                            public void onSave() {
                                refresh();
                            }
                        });
                        dialogPlaylist.show();
                        break;
                }
                // Returning true marks every menu click as handled, including item ids not matched
                // above.
                return true;
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! adSakti.showInterstitial()) {
                    Intent intent = null;
                    // A switch on a String needs a non-null type, unlike the StringUtils check
                    // above. Any type other than "1" or "2" leaves intent null, and the tap then
                    // does nothing.
                    switch (type) {
                        case "1":
                            intent = new Intent(context, ViewPlaylist.class);
                            // The two screens get different extras: type "1" passes the playlistId
                            // text under "playlists", while type "2" passes the int id under
                            // "playlistId" plus the title. For example, a row with id "7", type
                            // "2" and title "Road" starts Playlist with playlistId 7 and
                            // playlistName "Road".
                            intent.putExtra("playlists", playlistId);
                            break;
                        case "2":
                            intent = new Intent(context, Playlist.class);
                            intent.putExtra("playlistId", id);
                            intent.putExtra("playlistName", title);
                            break;
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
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
     * Re-queries the database and redraws every row; menu actions call it, and outside callers can
     * call it after other changes.
     */
    public void refresh() {
        list = mainPlayListDB.list();
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView playlistid;
        private final ImageView more;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            playlistid = (TextView) itemView.findViewById(R.id.playlistid);
            more = (ImageView) itemView.findViewById(R.id.more);
            // Raises the more icon to the top of its parent's drawing order so that overlapping
            // siblings do not cover it.
            more.bringToFront();
        }

    }

}
