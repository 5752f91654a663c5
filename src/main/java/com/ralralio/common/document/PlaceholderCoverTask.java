/*
 * Picks a form-status icon at the wanted resolution, decodes it in the background and passes it to
 * the callback on the main thread. The status comes from which keys exist in the document's
 * preferences.
 */
package com.ralralio.common.document;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.document.BookCoverPage.Resolution;
import com.ralralio.common.utility.DocPreferences;

final class PlaceholderCoverTask extends AsyncTask {
  final Resolution resolution;
  final String bookPath;
  final CoverCallback callback;
  
  PlaceholderCoverTask(Resolution quality, String path, CoverCallback cb) {
    resolution = quality;
    bookPath = path;
    callback = cb;
  }
  
  private Bitmap loadPlaceholder() {
    int icon = 0;
    // The five icons in each array are ordered new, filled, pending, error, submitted, matching
    // the indexes chosen below. BIG uses this default set.
    int[] icons = {
        DrawableIds.form_new,
        DrawableIds.form_filled,
        DrawableIds.form_pending,
        DrawableIds.form_error,
        DrawableIds.form_submitted
    };
    if(resolution == Resolution.SMALL) {
      icons = new int[]{
          DrawableIds.form_new_small,
          DrawableIds.form_filled_small,
          DrawableIds.form_pending_small,
          DrawableIds.form_error_small,
          DrawableIds.form_submitted_small
      };
    } else if(resolution == Resolution.MEDIUM) {
      icons = new int[]{
          DrawableIds.form_new_medium,
          DrawableIds.form_filled_medium,
          DrawableIds.form_pending_medium,
          DrawableIds.form_error_medium,
          DrawableIds.form_submitted_medium
      };
    }
    // Checks run from the most to the least advanced state, so a form with both Failed.form and
    // Succeed.form shows submitted. Without a path, or with none of the keys, index 0 (new) is
    // used.
    if(bookPath != null) {
      SharedPreferences preferences = DocPreferences.openDocPrefs(bookPath);
      if(preferences.contains("Succeed.form"))
        icon = 4; // submitted
      else if(preferences.contains("Failed.form"))
        icon = 3; // error
      else if(preferences.contains("Queued.form"))
        icon = 2; // pending
      else if(preferences.contains("LastRead.book"))
        icon = 1; // filled
    }
    Bitmap bitmap = null;
    try {
      // Any failure during decoding, including running out of memory, gives a null bitmap instead
      // of an exception.
      bitmap = BitmapFactory.decodeResource(Ralralio.getInstance().getResources(), icons[icon]);
    } catch(Throwable t) {}
    return bitmap;
  }
  
  protected final Object doInBackground(Object[] unused) {
    return loadPlaceholder();
  }
  
  protected final void onPostExecute(Object result) {
    callback.onCoverLoaded((Bitmap)result);
  }
  
}
