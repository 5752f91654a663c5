/*
 * Decodes an existing cover image file on a background thread, then passes the bitmap, possibly
 * null, to the callback on the main thread.
 */
package com.ralralio.common.document;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralralio.common.utility.BitmapUtils;

import java.io.File;

final class DecodeCoverTask extends AsyncTask {
  final CoverCallback callback;
  final String bookPath;
  
  DecodeCoverTask(CoverCallback cb, String path) {
    callback = cb;
    bookPath = path;
  }
  
  protected final Object doInBackground(Object[] files) {
    // Only the first file passed to execute is read.
    File[] cache = (File[])files;
    return BitmapUtils.decodeFile(cache[0].getAbsolutePath());
  }

  protected final void onPostExecute(Object result) {
    callback.onCoverLoaded((Bitmap)result);
  }
}
