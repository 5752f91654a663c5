/*
 * Imports books on its own thread. It broadcasts a start intent, installs the built-in books, and
 * installs from storage when a rescan is forced or when the app is not debuggable and secretLevel
 * is at least 10, then broadcasts completion. With page previews enabled it then generates
 * thumbnails for every installed IBK book. Finally it clears the service's importThread field
 * while holding the service's lock.
 */
package com.ralralio.common.library;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.BoolResources;
import com.ralralio.common.document.Document;

final class BookImportThread extends Thread
{
  final LibraryService service;
  final boolean forceRescan;

  BookImportThread(LibraryService service, boolean forceRescan) {
    this.service = service;
    this.forceRescan = forceRescan;
  }

  @Override
  public final void run() {
    LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(new Intent("Library.BOOK_IMPORT_STARTED"));
    try {
      BookInstaller.installBuiltinBooks(this.service);
      if (this.forceRescan || (!Ralralio.getInstance().isDebuggable() &&
          Ralralio.getInstance().secretLevel >= 10)) {
        BookInstaller.installFromStorage(this.service);
      }
    } catch(Throwable e) {
      // Failures are only logged, so the done broadcast below is still sent after an import error.
      Log.e("Ralralio", "Error importing books", e);
    }
    LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(new Intent("Library.BOOK_IMPORT_DONE"));
    if (this.service.getResources().getBoolean(BoolResources.enable_page_preview)) {
      for (BookItem book : DataProvider.queryInstalledBooks()) {
        if (book.format == Document.Format.IBK) {
          ThumbnailService.generateThumbs(book.location);
        }
      }
    }
    synchronized (this.service) {
      this.service.importThread = null;
    }
  }
}
