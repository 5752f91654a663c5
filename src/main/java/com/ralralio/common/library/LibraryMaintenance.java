/*
 * Scheduled maintenance for book rows with InstState=0. shouldRun reports whether any such rows
 * exist. When the network is up, getDelay deletes each row that has no download token or whose
 * token the store API call accepts, and keeps those whose call fails. It returns 0 when nothing is
 * kept or the query gives no cursor, and 600000 ms (10 minutes) when any row is kept or there is
 * no network.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ScheduledTask;
import com.ralralio.common.store.api.StoreApi;
import com.ralralio.common.store.api.StoreService;
import com.ralralio.common.utility.TimeUtils;

public final class LibraryMaintenance implements ScheduledTask
{
  @Override
  public final long getDelay() {
    StoreApi storeApi = null;
    if (Ralralio.getInstance().isNetworkAvailable()) {
      ContentProviderClient client = Ralralio.getInstance().getContentResolver().acquireContentProviderClient(DataProvider.getAuthority());
      Cursor cursor = null;
      long delay = 0;
      try {
        cursor = client.query(DataProvider.getContentUri("Book"),
            new String[]{"_id", "DLToken"},
            "InstState=0", null, null);
        if (cursor == null) {
          return 0;
        }
        int idColumn = cursor.getColumnIndexOrThrow("_id");
        int tokenColumn = cursor.getColumnIndexOrThrow("DLToken");
        while (cursor.moveToNext()) {
          long id = cursor.getLong(idColumn);
          String dlToken = cursor.getString(tokenColumn);
          boolean removed = true;
          if (dlToken != null) {
            if (storeApi == null) {
              storeApi = StoreService.createApi();
            }
            removed = checkDownloadRemoved(storeApi, dlToken);
          }
          if (removed) {
            client.delete(DataProvider.getItemUri("Book", id), null, null);
          } else {
            // 10 minutes
            delay = 600000L;
          }
        }
      } catch(Throwable e) {
        Log.wtf("Ralralio", e);
      } finally {
        TimeUtils.closeCursor(cursor);
        // The cursor is closed and the client released on every path, including the early return
        // for a null cursor.
        client.release();
      }
      return delay;
    }
    return 600000L;
  }

  private static boolean checkDownloadRemoved(StoreApi api, String downloadToken) {
    try {
      // A return from this call without an exception is what counts as removed. Any throwable is
      // passed to toRemoteError and the record is kept for a later run.
      api.downloadHasBeenRemoved(downloadToken);
      return true;
    } catch(Throwable e) {
      StoreService.toRemoteError("downloadHasBeenRemoved", e);
      return false;
    }
  }
  
  @Override
  public final boolean shouldRun(Context context) {
    Cursor cursor = null;
    try {
      Uri uri = DataProvider.getContentUri("Book");
      String[] projection = new String[]{"COUNT(*)"};
      cursor = context.getContentResolver().query(uri, projection,
          "InstState=0", null, null);
      if (cursor == null) {
        return false;
      }
      if (!cursor.moveToFirst()) {
        return false;
      }
      // COUNT(*) yields a single row, so the first column is the number of matching books.
      return cursor.getInt(0) > 0;
    } finally {
      TimeUtils.closeCursor(cursor);
    }
  }
}
