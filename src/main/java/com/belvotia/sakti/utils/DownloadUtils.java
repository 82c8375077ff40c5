/*
 * Answers questions about a download id by reading its DownloadDB row: whether it is active or
 * done, whether it finished, whether its folder and file name are ready for a new download, and
 * where a finished file can be opened. A row's "isUri" flag chooses between a plain filesystem
 * folder and a document-tree folder, and the checks branch on it. Some checks clean up as they go:
 * failed, stopped or stateless rows are deleted, and a missing folder also resets the saved folder
 * preference.
 */
package com.belvotia.sakti.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.belvotia.sakti.R;
import com.belvotia.sakti.database.DownloadDB;
import com.belvotia.sakti.services.DownloadServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadUtils {
    private final Context context;
    private final DownloadDB downloadDB;
    private final Preference preference;
    private final FileUtils fileUtils;

    public DownloadUtils(Context context) {
        this.context = context;
        this.downloadDB = new DownloadDB(context);
        this.preference = new Preference(context);
        this.fileUtils = new FileUtils(context);
    }

    /**
     * Returns true for a row in any non-empty state other than failed or stopped. Failed, stopped
     * and empty-state rows are deleted as a side effect, so a repeat call returns false. Example:
     * a DOWNLOAD_RUNNING row returns true and stays, while a DOWNLOAD_STOP row is removed and
     * returns false.
     */
    public boolean exists(String dlid) {
        boolean dataexists = false;
        if (this.downloadDB.exists(dlid)) {
            String datastate = this.downloadDB.state(dlid);
            if (datastate != null && !datastate.isEmpty()) {
                if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FAILED)
                        || StringUtils.equals(datastate, DownloadServices.DOWNLOAD_STOP)) {
                    this.downloadDB.delete(dlid);
                } else {
                    if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {
                        dataexists = true;
                    } else {
                        dataexists = true;
                    }
                }
            } else {
                this.downloadDB.delete(dlid);
            }
        }
        return dataexists;
    }

    /**
     * Read-only counterpart to exists: true only when the state equals DOWNLOAD_FINISH, and
     * nothing is deleted.
     */
    public boolean hasFinish(String dlid) {
        boolean has = false;
        if (this.downloadDB.exists(dlid)) {
            String datastate = this.downloadDB.state(dlid);
            if (datastate != null && !datastate.isEmpty()) {
                if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {
                    has = true;
                }
            }
        }
        return has;
    }

    /**
     * Expects "filename", "savePath" and "isUri" in the row. It returns false after a toast when
     * the id is unknown, the folder is missing, or a same-named file cannot be deleted. An
     * existing file that is deleted counts as ready.
     */
    public boolean validator(String dlid) {
        boolean validator = true;
        if (!this.downloadDB.exists(dlid)) {
            showInfo(context.getResources().getString(R.string.dl_dlid_not_found, dlid));
            validator = false;
        } else {
            HashMap<String, String> data = this.downloadDB.data(dlid);
            String filename = data.get("filename");
            String savePath = data.get("savePath");
            boolean isUri = data.get("isUri").equals("1");
            if (isUri) {
                DocumentFile documentFile = this.fileUtils.getDocumentFile(savePath);
                // A vanished folder makes the row unusable, so the row is dropped and the save
                // folder falls back to the public Downloads directory through resetSavePath.
                if (documentFile == null || !documentFile.isDirectory()) {
                    this.downloadDB.delete(dlid);
                    this.preference.resetSavePath();
                    showInfo(context.getResources().getString(R.string.dl_folder_not_found, savePath));
                    validator = false;
                } else {
                    if (!this.fileUtils.exists(documentFile, filename)) {
                        validator = true;
                    } else {
                        if (!this.fileUtils.delete(documentFile, filename)) {
                            showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed, filename, savePath));
                            validator = false;
                        } else {
                            validator = true;
                        }
                    }
                }
            } else {
                File file = new File(savePath);
                if (!file.exists() || !file.isDirectory()) {
                    this.downloadDB.delete(dlid);
                    this.preference.resetSavePath();
                    showInfo(context.getResources().getString(R.string.dl_folder_not_found, savePath));
                    validator = false;
                } else {
                    file = this.fileUtils.file(savePath, filename);
                    if (!file.exists()) {
                        validator = true;
                    } else {
                        if (!file.delete()) {
                            showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed, filename, savePath));
                            validator = false;
                        } else {
                            validator = true;
                        }
                    }
                }
            }
        }
        return validator;
    }

    public String path(String dlid) {
        String path = null;
        if (this.downloadDB.exists(dlid)) {
            HashMap<String, String> datadb = this.downloadDB.data(dlid);
            String dataname = datadb.get("filename");
            long datasize = Long.parseLong(datadb.get("size"));
            String datastate = datadb.get("state");
            String datasavePath = datadb.get("savePath");
            boolean dataisUri = datadb.get("isUri").equals("1");
            if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {
                if (!dataisUri) {
                    path = "file://" + datasavePath + "/" + dataname;
                } else {
                    DocumentFile documentFile = this.fileUtils.getDocumentFile(datasavePath);
                    if (fileUtils.exists(documentFile, dataname) && fileUtils.size(documentFile, dataname) == datasize) {
                        Uri uri = this.fileUtils.getRealUri(documentFile, dataname);
                        path = uri.toString();
                    }
                }
            }
        }
        return path;
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

}
