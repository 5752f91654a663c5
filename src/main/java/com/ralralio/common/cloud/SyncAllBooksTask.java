/*
 * On a background thread, collects installed books without flag bit 2 that the sync service
 * reports as downloaded and syncable. It limits each book to one request per ten seconds and sends
 * all remaining paths to the sync service in a single intent.
 */
package com.ralralio.common.cloud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.DataProvider;
import com.ralralio.common.utility.DocPreferences;

import java.io.File;
import java.util.ArrayList;

final class SyncAllBooksTask extends AsyncTask {
  
  protected final Object doInBackground(Object[] unused) {
    BookItem[] books = DataProvider.queryBooks("InstState=1 AND Flags&2=0", null, null);
    ArrayList bookPaths = new ArrayList();
    
    for(BookItem book : books) {
      File location = book.location;
      if(BookSyncService.isDownloadedSyncable(book.bundleId, location)) {
        SharedPreferences preferences = DocPreferences.openDocPrefs(book.bundleId);
        // Example: a book requested at 100000 ms is skipped until the clock reaches 110000. A
        // missing key reads as 0, so a book that was never requested passes.
        if(System.currentTimeMillis() - preferences.getLong("LastSyncRequest", 0) >= 10000) {
          // The timestamp is written before the intent is sent, so a repeat run within ten seconds
          // skips the book even if the service does not start.
          preferences.edit().putLong("LastSyncRequest", System.currentTimeMillis()).commit();
          bookPaths.add(location.getAbsolutePath());
        }
      }
    }
    
    // The service is not started when no book passed the checks.
    if (!bookPaths.isEmpty()) {
      Intent intent = new Intent(Ralralio.getInstance(), BookSyncService.class);
      intent.setAction("BookSyncService.SYNC_BOOK");
      intent.putExtra("bookPaths", (String[])bookPaths.toArray(new String[bookPaths.size()]));
      Ralralio.getInstance().startService(intent);
    }
    return null;
  }
}
