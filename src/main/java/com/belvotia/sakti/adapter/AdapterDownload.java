/*
 * Shows the download records from DownloadDB as cards and keeps them current from download-service
 * broadcasts. The constructor loads the list once, registers a receiver for the update, stop,
 * start and finish actions, and hands that receiver to the Download activity. Each broadcast
 * stores the latest state and percent for its dlid in mapUpdate and rebinds the row holding that
 * dlid. onBindViewHolder then lays that entry over the stored row and writes the new state back
 * into the row map. Tapping a card opens DialogDownload when no interstitial is shown, and a
 * confirmed delete removes the record from both the database and the list.
 */
package com.belvotia.sakti.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.belvotia.sakti.activity.Download;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.dialog.DialogDownload;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.utils.ColorGen;
import com.belvotia.sakti.utils.FileUtils;
import com.belvotia.sakti.utils.SmartUtils;
import com.belvotia.sakti.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AdapterDownload extends RecyclerView.Adapter<AdapterDownload.ViewHolder> {

    private final Context context;
    private final DownloadDB downloadDB;
    private final AdSakti adSakti;
    private final SmartUtils smartUtils;
    private final FileUtils fileUtils;
    /**
     * Rows are read from DownloadDB only once, in the constructor. Each map is read by the keys
     * dlid, filename, mimeType, size, thumb and state, and a bind can overwrite state from
     * mapUpdate.
     */
    private final ArrayList<HashMap<String, String>> dlList;
    // dlid -> "state-percent", filled from download service broadcasts
    private final HashMap<String, String> mapUpdate;
    private final ColorGen colorGen;
    /**
     * This is a field initialiser, so the receiver already exists when the constructor registers
     * it in initBroadcastReceiver and when the null check later passes it to the activity.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    String dlid = intent.getStringExtra("dlid");
                    String state = intent.getStringExtra("state");
                    // A broadcast without a percent extra reads as 0.
                    int percent = intent.getIntExtra("percent", 0);
                    // A later broadcast for the same dlid replaces the earlier entry. For example,
                    // state s with percent 42 is stored as s + "-42".
                    mapUpdate.put(dlid, state + "-" + percent);
                    // If no row holds this dlid, nothing is redrawn, but the entry stays in
                    // mapUpdate and is applied whenever that row is next bound.
                    updateProgress(dlid);
                }
            }
        }
    };

    public AdapterDownload(Context context, DownloadDB downloadDB, AdSakti adSakti, Download download) {
        this.context = context;
        this.downloadDB = downloadDB;
        this.adSakti = adSakti;
        this.smartUtils = new SmartUtils(context);
        this.fileUtils = new FileUtils(context);
        // remove() keeps this list and the database in step by deleting from both.
        this.dlList = downloadDB.downloadList();
        this.mapUpdate = new HashMap<>();
        initBroadcastReceiver();
        colorGen = ColorGen.MATERIAL;
        if (broadcastReceiver != null) {
            // The same receiver instance that was registered on context is given to the activity.
            download.setBroadcastReceiver(broadcastReceiver);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int index) {

        // The row is chosen by the holder's layout position, not by the index argument.
        final int position = holder.getLayoutPosition();
        final HashMap<String, String> dlMap = dlList.get(position);
        final String dlid = dlMap.get("dlid");
        String filename = dlMap.get("filename");
        String mimeType = dlMap.get("mimeType");
        // size must hold a numeric string, because Long.parseLong throws NumberFormatException
        // otherwise, null included.
        long size = Long.parseLong(dlMap.get("size"));
        String fsize = smartUtils.fileSize(size);
        String thumb = dlMap.get("thumb");
        String state = dlMap.get("state");
        holder.title.setText(filename);
        holder.state.setText(state);
        holder.mimetype.setText(mimeType);
        holder.size.setText(fsize);

        // A fresh random color is picked on every bind, so a row's placeholder color can change
        // each time it is rebound.
        int color = colorGen.getRandomColor();
        // The placeholder is an 86x86 rounded rectangle with corner radius 10 and no text. It
        // serves both while Glide loads and as the fallback thumbnail.
        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .fontSize(18)
                .endConfig()
                .buildRoundRect("", color, 10);

        // The stored state decides the first pass. Only a finished download with a non-empty thumb
        // goes through Glide, using center crop and 16-pixel rounded corners; every other row
        // shows the placeholder and 0%.
        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
            holder.percent.setText("100%");
            if (thumb != null && !thumb.isEmpty()) {
                RequestOptions requestOptions = new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(16))
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
            } else {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.percent.setText("0%");
            holder.thumb.setImageDrawable(textDraw);
        }

        // A broadcast entry overrides what the first pass drew. For a finished download with a
        // thumb, the image is loaded again, sized to 86x86 with center crop.
        if (mapUpdate.containsKey(dlid)) {
            String updated = mapUpdate.get(dlid);
            // Worked example: "s-42" splits into state s and percent "42", which is shown as
            // "42%".
            String[] split = updated.split("-");
            state = split[0];
            String mapPercent = split[1];
            // The row map now carries the broadcast state, so later binds and the dlMap given to
            // DialogDownload both see it.
            dlMap.put("state", state);
            holder.state.setText(state);
            holder.percent.setText(mapPercent + "%");
            if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                if (thumb != null && !thumb.isEmpty()) {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86, 86)
                                .centerCrop()
                                .placeholder(textDraw)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        // Glide can throw IllegalArgumentException, for example when the context's
                        // activity has been destroyed. In that case the placeholder is shown
                        // instead.
                        holder.thumb.setImageDrawable(textDraw);
                    }
                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }
            }
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when showInterstitial returns false; otherwise this tap
                // does nothing more.
                if (!adSakti.showInterstitial()) {
                    DialogDownload dialogDownload = new DialogDownload(context, dlMap, downloadDB, adSakti, fileUtils);
                    dialogDownload.onDelete(new DialogDownload.DeleteListener() {
                        @Override
                        public void onDelete() {
                            // Uses the row's position when the delete is confirmed.
                            remove(dlid, holder.getAdapterPosition());
                        }
                    });
                    dialogDownload.show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dlList.size();
    }

    /**
     * Called from the constructor. It filters exactly the four DownloadServices actions that
     * onReceive handles.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadServices.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadServices.DOWNLOAD_START);
        intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Linear scan that returns the first row whose map contains the value under any key, or -1 if
     * none does. A dlid therefore matches its own row only while no earlier row holds the same
     * string in another field.
     */
    private int getIndexOfValue(String value) {
        int index = 0;
        for (HashMap<String, String> map : dlList) {
            if (map.containsValue(value)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Rebinds just the matching card, so the other cards are not redrawn.
     */
    private void updateProgress(String dlid) {
        int index = getIndexOfValue(dlid);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * The database row is deleted even if removing it from the list fails, and then the list is
     * not notified. An empty list or removal of the first row triggers a full refresh; otherwise
     * the single removal is animated.
     */
    private void remove(String dlid, int position) {
        downloadDB.delete(dlid);
        try {
            // getAdapterPosition returns -1 once the holder is detached, and that case ends up in
            // the catch below.
            dlList.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
        if (getItemCount() == 0 || position == 0) {
            notifyDataSetChanged();
        } else {
            // Worked example: removing position 3 of 5 notifies only index 3, and the rows after
            // it shift up by one.
            notifyItemRemoved(position);
        }
    }

    /**
     * Looks up the card's views once per inflated layout so that binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView percent;
        private final TextView state;
        private final TextView mimetype;
        private final TextView size;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            percent = itemView.findViewById(R.id.percent);
            state = itemView.findViewById(R.id.state);
            mimetype = itemView.findViewById(R.id.mimetype);
            size = itemView.findViewById(R.id.size);
        }
    }
}
