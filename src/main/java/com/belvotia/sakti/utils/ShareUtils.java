package com.belvotia.sakti.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.services.DownloadServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ShareUtils {
    private final Context context;
    private final DownloadDB downloadDB;
    private final Resources resources;
    private final FileUtils fileUtils;

    public ShareUtils(Context context) {
        this.context = context;
        this.downloadDB = new DownloadDB(context);
        this.resources = context.getResources();
        this.fileUtils = new FileUtils(context);
    }

    public void shareVideo(String dlid) {
        if (this.downloadDB.exists(dlid)) {
            HashMap<String, String> datadb = this.downloadDB.data(dlid);
            String dataname = datadb.get("filename");
            String datastate = datadb.get("state");
            String datasavePath = datadb.get("savePath");
            String mimetype = datadb.get("mimeType");
            // startsWithIgnoreCase gives false for a null MIME type, so such rows are shared as
            // audio.
            boolean video = StringUtils.startsWithIgnoreCase(mimetype, "video");

            // uri or path
            boolean dataisUri = datadb.get("isUri").equals("1");

            if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                if (video) {
                    sharingIntent.setType("video/*");
                } else {
                    sharingIntent.setType("audio/*");
                }

                if (dataisUri) {
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    // Document-tree rows are first turned into a real filesystem path. If that
                    // yields null, no stream is attached and the chooser still opens.
                    String realpath = this.fileUtils.getRealPath(datasavePath, dataname);
                    if (realpath != null) {
                        Uri newuri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newuri = FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".fileProvider", new File(realpath));
                        } else {
                            newuri = Uri.fromFile(new File(realpath));
                        }
                        fileUtils.grantedPermission(sharingIntent, newuri);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, newuri);
                    }
                } else {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Plain rows join savePath and filename with "/", e.g. "/sdcard/Download"
                        // and "a.mp4" give "/sdcard/Download/a.mp4".
                        String newpath = datasavePath + "/" + dataname;
                        uri = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".fileProvider", new File(newpath));
                    } else {
                        uri = Uri.parse(String.format("file://%s/%s", datasavePath, dataname));
                    }
                    fileUtils.grantedPermission(sharingIntent, uri);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                // A failure to start the chooser, such as having no matching app, is caught and
                // reported with the file name and MIME type.
                try {
                    context.startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.app_name)));

                } catch (Exception e) {
                    Toast.makeText(context, resources.getString(R.string.file_open_file_error, dataname, mimetype),
                            Toast.LENGTH_LONG).show();
                }

            }
        } else {
            showInfo(resources.getString(R.string.share_dl_id_not_found, dlid));
        }
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
