/*
 * AsyncTask that checks every matching book in the Book table for store updates on its background
 * thread. All books share one provider client for their LibraryUpdater.checkForUpdates calls, and
 * the results are combined. A single "BookUpdater.InfoChanged" broadcast is sent once the cursor
 * is closed and the client released, and only if some book's pending updates changed.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.TimeUtils;

import org.apache.commons.lang3.StringUtils;

final class UpdateCheckTask extends AsyncTask
{

    UpdateCheckTask()
    {
    }

    private static Void checkAllBooks()
    {
        boolean flag = false;
        ContentProviderClient contentproviderclient = Ralralio.getInstance().getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
        Cursor cursor = null;
        try
        {
            // Only rows with InstState 1 and bit 1 of Flags clear are selected; copies made by
            // duplicateBook set that bit.
            cursor = contentproviderclient.query(DataProvider.getContentUri("Book"), new String[] {
                "_id", "BundleID", "Version"
            }, "InstState=1 AND Flags&1=0", null, null);
            if(cursor != null)
            {
                int i = cursor.getColumnIndexOrThrow("_id");
                int j = cursor.getColumnIndexOrThrow("BundleID");
                int k = cursor.getColumnIndexOrThrow("Version");
                while(cursor.moveToNext())
                {
                    // Every book is checked, even after a change was found
                    flag = LibraryUpdater.checkForUpdates(cursor.getLong(i), cursor.getString(j), (String)StringUtils.defaultIfEmpty(cursor.getString(k), "1"), contentproviderclient) || flag;
                }
            }
        }
        catch(Throwable throwable)
        {
            // An error ends the loop, but changes found before it still trigger the broadcast.
            Log.wtf("Ralralio", throwable);
        }
        finally
        {
            TimeUtils.closeCursor(cursor);
            contentproviderclient.release();
        }
        if(flag)
        {
            Intent intent = new Intent("BookUpdater.InfoChanged");
            LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return checkAllBooks();
    }
}
