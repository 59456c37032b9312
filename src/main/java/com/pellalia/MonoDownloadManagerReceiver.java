/*
 * Handles the system broadcast sent when a DownloadManager download finishes. It looks up that
 * download's row by id and, if the row reports a failed status, reads its failure reason column.
 * The cursor is closed afterwards whether or not a row was found.
 */
package com.pellalia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class MonoDownloadManagerReceiver extends BroadcastReceiver {
	
    public MonoDownloadManagerReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if( intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ) {
            DownloadManager.Query query = new DownloadManager.Query();
            // A broadcast without the download id extra falls back to 0, so the query then filters
            // on id 0.
            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = manager.query(query);
            if(c.moveToFirst()) {
                int count = c.getCount();
                if(count>0) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if( status == DownloadManager.STATUS_FAILED ) {
                        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    }
                }
            }
            c.close();
        }
    }
}
