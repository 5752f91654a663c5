/*
 * On a background thread, checks whether one bundle has an installed book without flag bit 2. If
 * it does, it records the request time in the book's preferences and asks the sync service to sync
 * the given file.
 */
package com.ralralio.common.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.DataProvider;

import java.io.File;

final class BookSyncTask extends AsyncTask {
  final SharedPreferences preferences;
  final File file;
  final String bundleId;
  
  BookSyncTask(String bId, SharedPreferences pref, File f) {
    bundleId = bId;
    preferences = pref;
    file = f;
  }

  protected final Object doInBackground(Object[] unused) {
    // Only whether any book matched matters; the path sent to the service is the file passed in,
    // not a queried location.
    BookItem[] books = DataProvider.queryBooks("InstState=1 AND BundleID=? AND Flags&2=0", new String[]{bundleId}, null);
    if(books != null && books.length > 0) {
      // The bulk sync task reads this same LastSyncRequest key to skip books requested in the last
      // ten seconds.
      preferences.edit().putLong("LastSyncRequest", System.currentTimeMillis()).commit();
      Intent intent = new Intent(Ralralio.getInstance(), BookSyncService.class);
      intent.setAction("BookSyncService.SYNC_BOOK");
      intent.putExtra("bookPaths", new String[]{file.getAbsolutePath()});
      Ralralio.getInstance().startService(intent);
    }
    return null;
  }
}
