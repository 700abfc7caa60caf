/*
 * Reacts to the system download-complete broadcast by looking up the finished download and opening
 * it in a viewer app. onReceive passes the download id to the first helper, which queries
 * DownloadManager for the status, local URI and MIME type. Only a successful download with a local
 * URI reaches the second helper, which builds an ACTION_VIEW intent and shows a toast if no app
 * can handle it.
 */
package com.valtaren.enterplorer.receiver;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // A value of -1 marks a broadcast with no id extra, which is ignored.
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downId != -1) {
                openDownloadedAttachment(context, downId);
            }
        }
    }

    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            // If no row exists for the id, nothing is opened; the cursor is still closed below.
            if (cursor.moveToFirst()) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                }
            }
            cursor.close();
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                attachmentUri = FileProvider.getUriForFile(context,
                        "com.dravevo.redcore.provider", new File(attachmentUri.getPath()));
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the receiving app read access to the content URI; setFlags replaces any flags
            // already on the intent.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "文件无法打开", Toast.LENGTH_LONG).show();
            }
        }
    }
}
