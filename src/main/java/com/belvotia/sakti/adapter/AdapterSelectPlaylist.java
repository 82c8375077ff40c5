/*
 * Lists the user's playlists for a selection dialog. The constructor takes a snapshot of
 * mainPlayListDB.list(), and onBindViewHolder draws each map's title and cover. A tap passes the
 * row id to selectListener and then dismisses the dialog. The snapshot changes only when refresh
 * reloads it and notifies the RecyclerView.
 */
package com.belvotia.sakti.adapter;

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
import com.belvotia.sakti.database.MainPlayListDB;
import com.belvotia.sakti.dialog.DialogSelectPlaylist;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per playlist of MainPlayListDB. A tap hands the playlist's row id to the listener and
 * closes the dialog.
 */
public class AdapterSelectPlaylist extends RecyclerView.Adapter<AdapterSelectPlaylist.ViewHolder> {

    private final MainPlayListDB mainPlayListDB;
    private final DialogSelectPlaylist.SelectListener selectListener;
    private final DialogSelectPlaylist dialog;
    private final ColorGen colorGen;
    /**
     * Not final because refresh replaces it. Rows come in the order list() returns them, newest
     * first.
     */
    private ArrayList<HashMap<String, String>> list;

    public AdapterSelectPlaylist(MainPlayListDB mainPlayListDB, DialogSelectPlaylist.SelectListener selectListener, DialogSelectPlaylist dialog) {
        this.mainPlayListDB = mainPlayListDB;
        this.selectListener = selectListener;
        this.dialog = dialog;
        this.list = mainPlayListDB.list();
        this.colorGen = ColorGen.MATERIAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        // list() returns id as decimal text, so "7" parses to 7. It is final so the click listener
        // can capture it.
        final int id = Integer.parseInt(map.get("id"));
        // Can be null or empty when the playlist has no cover; both cases take the placeholder
        // path below.
        String thumb = map.get("thumb");
        holder.title.setText(map.get("title"));

        int color = colorGen.getRandomColor();
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(120)
                .height(67)
                .endConfig()
                .buildRoundRect("", color, 0);

        if (thumb != null && !thumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // Glide is tied to the row's ImageView here rather than to a Context, and textDraw
                // shows until the cover arrives.
                Glide.with(holder.thumb).load(thumb).apply(requestOptions).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.thumb.setImageDrawable(textDraw);
        }

        // Each bind sets a new listener that replaces the recycled row's old one, so a tap reports
        // the id of the playlist currently shown.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it acts while the dialog is still showing.
                selectListener.onSelect(id);
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Re-reads the list, for example after a playlist was created in the dialog.
     */
    public void refresh() {
        // The whole list is replaced rather than diffed, so notifyDataSetChanged rebinds every
        // row.
        list = mainPlayListDB.list();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout root;
        private final ImageView thumb;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
