/*
 * Builds a smaller cover from the full-size __cover.png and hands the bitmap to the callback on
 * the main thread. For SMALL or MEDIUM it decodes the file in the background, scales it to fit a
 * square whose side comes from a dimension resource, and saves the result under that resolution's
 * file name. Later loads then decode the saved file directly.
 */
package com.ralralio.common.document;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.Ralralio;
import com.ralralio.common.document.BookCoverPage.Resolution;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.Size;

import java.io.File;

final class ScaleCoverTask extends AsyncTask {
  final Resolution resolution;
  final CoverCallback callback;
  final String bookPath;
  
  ScaleCoverTask(Resolution quality, CoverCallback cb, String path) {
    resolution = quality;
    callback = cb;
    bookPath = path;
  }
  
  protected final Object doInBackground(Object[] files) {
    // The first file is the source and the second is where the scaled copy is saved.
    File[] cache = (File[])files;
    Bitmap bitmap = BitmapUtils.decodeFile(cache[0].getAbsolutePath());
    // For BIG, or when decoding fails, the decoded bitmap or null is returned and nothing is
    // saved.
    if(bitmap != null && (resolution == Resolution.SMALL || resolution == Resolution.MEDIUM)) {
      Resources resources = Ralralio.getInstance().getResources();
      int maxSize;
      if(resolution == Resolution.SMALL)
        maxSize = resources.getDimensionPixelSize(DimensionResources.lib_small_cover_size);
      else
        maxSize = resources.getDimensionPixelSize(DimensionResources.lib_medium_cover_size);
      Size original = new Size(bitmap.getWidth(), bitmap.getHeight());
      Size proposed = new Size(maxSize, maxSize);
      // computeFitSize derives the target size from the original size and the square bound, and
      // the bitmap is then resampled with filtering.
      Size newSize = BitmapUtils.computeFitSize(original, proposed);
      bitmap = Bitmap.createScaledBitmap(bitmap, newSize.width, newSize.height, true);
      BitmapUtils.saveAsPng(bitmap, cache[1]);
    }
    return bitmap;
  }

  protected final void onPostExecute(Object result) {
    callback.onCoverLoaded((Bitmap)result);
  }
}
