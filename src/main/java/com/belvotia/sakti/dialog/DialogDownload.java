/*
 * Shows the action sheet for one download entry, built from a string map of its record, and
 * branches on whether the download has finished. A finished entry gets play and share actions when
 * its file can be located, plus a delete action; any other state gets only a cancel action that
 * asks DownloadServices to stop the download. The info action is wired in both branches. Play,
 * share and info first call AdSakti.showInterstitial and act and dismiss only when it returns
 * false. Delete and cancel report back through the DeleteListener registered with onDelete.
 */
package com.belvotia.sakti.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.activity.VideoPlayer;
import com.belvotia.sakti.activity.ViewVideo;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.network.AdSakti;
import com.belvotia.sakti.services.DownloadServices;
import com.belvotia.sakti.services.MusicPlayerServices;
import com.belvotia.sakti.services.VideoPlayerServices;
import com.belvotia.sakti.utils.FileUtils;
import com.belvotia.sakti.utils.Preference;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DialogDownload extends Dialog {

    private final Context context;
    private final DownloadDB downloadDB;
    /**
     * Keys read in onCreate: dlid, videoId, filename, savePath, isUri ("1" means savePath is a
     * document-tree location handled through DocumentFile, anything else a plain directory),
     * mimeType, state and size (a decimal byte count).
     */
    private final HashMap<String, String> dlMap;
    private final FileUtils fileUtils;
    private final Preference preference;
    private final AdSakti adSakti;

    /**
     * Set through onDelete and called without a null check by the delete and cancel clicks, so it
     * must be registered before those buttons can be pressed.
     */
    private DeleteListener deleteListener;

    /**
     * Null when the context is not an Activity; the slide transition after starting an activity is
     * then skipped.
     */
    private Activity activity;

    public DialogDownload(@NonNull Context context, HashMap<String, String> dlMap, DownloadDB downloadDB, AdSakti adSakti, FileUtils fileUtils) {
        super(context);
        this.context = context;
        this.dlMap = dlMap;
        this.adSakti = adSakti;
        this.fileUtils = fileUtils;
        this.downloadDB = downloadDB;
        this.preference = new Preference(context);
        // The cast failure is caught so the dialog still works from a non-Activity context,
        // leaving activity null.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the callback fired after a file is deleted or a running download is told to stop.
     */
    public void onDelete(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);

        Resources res = context.getResources();
        TextView title = (TextView) findViewById(R.id.title);
        LinearLayout info = (LinearLayout) findViewById(R.id.info);
        LinearLayout play = (LinearLayout) findViewById(R.id.play);
        LinearLayout delete = (LinearLayout) findViewById(R.id.delete);
        LinearLayout cancel = (LinearLayout) findViewById(R.id.cancel);
        LinearLayout share = (LinearLayout) findViewById(R.id.share);

        View linePlay = findViewById(R.id.linePlay);
        View lineDelete = findViewById(R.id.lineDelete);
        View lineCancel = findViewById(R.id.lineCancel);

        String dlid = dlMap.get("dlid");
        String videoId = dlMap.get("videoId");
        String filename = dlMap.get("filename");
        String savePath = dlMap.get("savePath");
        // isUri and size must be present and size must parse as a long; otherwise this throws
        // before any view is filled.
        boolean isUri = dlMap.get("isUri").equals("1");
        String mimeType = dlMap.get("mimeType");
        String state = dlMap.get("state");
        long size = Long.parseLong(dlMap.get("size"));

        title.setText(filename);

        // Only the finished state offers file actions; every other state, including a null state,
        // takes the cancel branch.
        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
            String fileuri = null;
            // A document-tree file counts as usable only if it exists and its size equals the
            // recorded size; e.g. a record of 5242880 bytes with a 4194304-byte file leaves
            // fileuri null, which hides play and share.
            if (isUri) {
                DocumentFile documentFile = fileUtils.getDocumentFile(savePath);
                if (fileUtils.exists(documentFile, filename) && fileUtils.size(documentFile, filename) == size) {
                    Uri realUri = fileUtils.getRealUri(documentFile, filename);
                    if (realUri != null) fileuri = realUri.toString();
                }
            } else {
                fileuri = "file://" + savePath + "/" + filename;
            }
            if (fileuri != null) {
                // Copied into an effectively final local so the anonymous share listener can
                // capture it, since fileuri is assigned more than once above.
                String finalFileuri = fileuri;

                play.setVisibility(View.VISIBLE);
                linePlay.setVisibility(View.VISIBLE);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When showInterstitial returns true the click does nothing further and
                        // the dialog stays open, so the user has to tap again.
                        if (!adSakti.showInterstitial()) {
                            if (StringUtils.startsWith(mimeType, "video/")) {
                                // Video types go to a player chosen by preference: 1 starts the
                                // popup service, any other value opens the full-screen VideoPlayer
                                // activity; both receive only videoId.
                                switch (preference.getVideoPlayer()) {
                                    case 1:
                                        Intent videoPopup = new Intent(context, VideoPlayerServices.class);
                                        videoPopup.setAction(VideoPlayerServices.PLAY_VIDEO);
                                        videoPopup.putExtra("videoId", videoId);
                                        context.startService(videoPopup);
                                        break;
                                    default:
                                        Intent videoActivity = new Intent(context, VideoPlayer.class);
                                        videoActivity.putExtra("videoId", videoId);
                                        context.startActivity(videoActivity);
                                        if (activity != null) {
                                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                        }
                                        break;
                                }
                            } else {
                                // Any non-video type, including a null mimeType, goes to the music
                                // service with its popup requested.
                                Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                audioPopup.putExtra("videoId", videoId);
                                audioPopup.putExtra("showPopUp", true);
                                context.startService(audioPopup);
                            }
                            dismiss();
                        }
                    }
                });

                share.setVisibility(View.VISIBLE);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // Document-tree files are shared through their resolved filesystem
                            // path; if getRealPath returns null the intent is sent without
                            // EXTRA_STREAM.
                            if (isUri) {
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    shareIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                }
                                String realPath = fileUtils.getRealPath(savePath, filename);
                                if (realPath != null) {
                                    Uri shareUri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(realPath));
                                    } else {
                                        shareUri = Uri.fromFile(new File(realPath));
                                    }
                                    fileUtils.grantedPermission(shareIntent, shareUri);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                }
                            } else {
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    String filePath = savePath + "/" + filename;
                                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
                                } else {
                                    uri = Uri.parse(finalFileuri);
                                }
                                fileUtils.grantedPermission(shareIntent, uri);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            }

                            shareIntent.setType("video/*");

                            // Any exception from startActivity is caught, leaving the dialog open
                            // and showing an error toast instead.
                            try {
                                context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.download_share)));
                                dismiss();
                            } catch (Exception e) {
                                Toast.makeText(context, res.getString(R.string.file_open_file_error, filename, "video/mp4"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {
                // The file could not be located, so only delete and info remain, and the toast
                // names the file and path.
                Toast.makeText(context, res.getString(R.string.file_open_file_error, filename, savePath), Toast.LENGTH_LONG).show();
            }

            // Delete is offered even when play and share were hidden; a file already gone is
            // skipped, and the listener still fires and the dialog closes.
            delete.setVisibility(View.VISIBLE);
            lineDelete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This click only removes the file from storage and never touches downloadDB;
                    // any record cleanup is left to the listener.
                    if (isUri) {
                        DocumentFile documentFile = fileUtils.getDocumentFile(savePath);
                        if (documentFile != null) {
                            if (fileUtils.exists(documentFile, filename)) {
                                fileUtils.delete(documentFile, filename);
                            }
                        }
                    } else {
                        File file = fileUtils.file(savePath, filename);
                        if (file != null && fileUtils.exists(file)) {
                            file.delete();
                        }
                    }
                    deleteListener.onDelete();
                    dismiss();
                }
            });
        } else {
            cancel.setVisibility(View.VISIBLE);
            lineCancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is re-read from the database instead of the map captured at
                    // creation, because the download may have finished while the dialog was open;
                    // a finished download is not stopped and the dialog just closes.
                    if (!StringUtils.equals(downloadDB.state(dlid), DownloadServices.DOWNLOAD_FINISH)) {
                        Intent intent = new Intent(context, DownloadServices.class);
                        intent.setAction(DownloadServices.DOWNLOAD_STOP);
                        intent.putExtra("dlid", dlid);
                        context.startService(intent);
                        deleteListener.onDelete();
                    }
                    dismiss();
                }
            });
        }

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, ViewVideo.class);
                    intent.putExtra("videoId", videoId);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                    dismiss();
                }
            }
        });
    }

    /**
     * Callback for the host after a file delete or a stop request.
     */
    public interface DeleteListener {
        void onDelete();
    }
}
