/*
 * Runs on an AsyncTask background thread to remove an installed book. The first string argument is
 * looked up with DataProvider.takeInstalledBook; when a book comes back, the service deletes it
 * and the task scheduling service is started.
 */
package com.ralralio.common.library;

import android.os.AsyncTask;
import android.util.Log;

import com.ralralio.common.TaskScheduleService;

final class AddBookTask extends AsyncTask
{
  final LibraryService service;
  
  AddBookTask(LibraryService service) {
    this.service = service;
  }
  
  private Void removeBook(String... subdirs) {
    try {
      LibraryService service = this.service;
      BookItem book = DataProvider.takeInstalledBook(subdirs[0]);
      if(book != null) {
        service.deleteBook(book);
        TaskScheduleService.startTaskService();
      }
    } catch (Throwable e) {
      Log.wtf("Ralralio", e);
    }
    return null;
  }
  
  @Override
  protected final Object doInBackground(Object[] subdirs) {
    return this.removeBook((String[])subdirs);
  }
}
