/*
 * Handles a DownloadManager broadcast by looking up the download whose id it carries. It installs
 * the file through Utils.installApk only when that download succeeded and its description equals
 * this app's package name, so unrelated downloads are ignored.
 */
package com.cynorio.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cynorio.utils.Utils;

public class UpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utils.hasGingerbread()) return;

        // A missing id extra falls back to 0. An id that matches nothing gives an empty cursor,
        // and the receiver returns.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (!c.moveToFirst()) {
            return;
        }

        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (DownloadManager.STATUS_SUCCESSFUL != status) return;

        String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
        if (!context.getPackageName().equals(description)) return;

        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        Utils.installApk(context, uriString);
    }
}
