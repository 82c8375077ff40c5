package com.belvotia.sakti.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.List;

/**
 * File helpers for both kinds of save folder: a document tree URI (reached through DocumentFile)
 * and a plain filesystem path.
 */
public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns null when treeUri is not a document tree URI.
     */
    public DocumentFile getDocumentFile(String treeUri) {
        DocumentFile documentFile = null;
        try {
            documentFile = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return documentFile;
    }

    /**
     * A null dir counts as a folder holding nothing.
     */
    public boolean exists(DocumentFile dir, String filename) {
        DocumentFile file = find(dir, filename);
        return file != null && file.exists();
    }

    public boolean exists(File file) {
        return file.exists();
    }

    /**
     * The length in bytes, or -1 when there is no such file.
     */
    public long size(DocumentFile dir, String filename) {
        DocumentFile file = find(dir, filename);
        return file != null ? file.length() : -1;
    }

    /**
     * The document URI of the file, or null when there is no such file.
     */
    public Uri getRealUri(DocumentFile dir, String filename) {
        DocumentFile file = find(dir, filename);
        return file != null ? file.getUri() : null;
    }

    /**
     * The filesystem path of a file under a tree URI, which can be told only for a tree on the
     * primary external storage (document id "primary:dir"). Any other tree gives null.
     */
    public String getRealPath(String treeUri, String filename) {
        String path = null;
        try {
            String documentId = DocumentsContract.getTreeDocumentId(Uri.parse(treeUri));
            String[] split = documentId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                File dir = Environment.getExternalStorageDirectory();
                if (!split[1].isEmpty()) {
                    dir = new File(dir, split[1]);
                }
                path = new File(dir, filename).getAbsolutePath();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Grants read access on uri to every activity that can handle the intent, so the app chosen in
     * the chooser can open it.
     */
    public void grantedPermission(Intent intent, Uri uri) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Returns false when there is no such file or it could not be deleted.
     */
    public boolean delete(DocumentFile dir, String filename) {
        DocumentFile file = find(dir, filename);
        return file != null && file.delete();
    }

    public File file(String savePath, String filename) {
        return new File(savePath, filename);
    }

    /**
     * True when path is a directory this app can write to.
     */
    public boolean writable(String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    private DocumentFile find(DocumentFile dir, String filename) {
        if (dir == null) {
            return null;
        }
        return dir.findFile(filename);
    }
}
