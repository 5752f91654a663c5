/*
 * Background task that gets a cover bitmap for the params through CoverLoader and falls back to
 * the icon for the params' format. It hands the result to the callback on the UI thread.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;

import java.util.Map;

final class CoverTask extends AsyncTask {

    final BitmapCallback callback;
    final Map params;
    final int targetHeight;
    final int targetWidth;

    CoverTask(Map params, int targetWidth, int targetHeight, BitmapCallback callback) {
        this.params = params;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.callback = callback;
    }

    private Bitmap loadCoverInBackground() {
        Bitmap bitmap = null;
        // A task cancelled before it starts returns null, without even the icon.
        if (!isCancelled()) {
            String key = CoverLoader.buildCacheKey(this.params);
            // A null key, meaning there is no bundleid or bookid, skips both cache and download
            // and goes straight to the format icon.
            if (key != null) {
                bitmap = CoverLoader.loadCover(this.params, this.targetWidth, this.targetHeight, key, this);
            }
            if (bitmap == null) {
                // Any error while decoding the icon is swallowed and leaves null, which
                // onPostExecute then does not deliver.
                try {
                    bitmap = BitmapFactory.decodeResource(Ralralio.getInstance().getResources(),
                            PublicationUtils.iconForFormat((String) this.params.get("format")));
                } catch (Throwable th) {
                }
            }
        }
        return bitmap;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return loadCoverInBackground();
    }

    @Override
    protected final void onPostExecute(Object bitmap) {
        Bitmap result = (Bitmap) bitmap;
        if (this.callback != null && result != null) {
            this.callback.onBitmapLoaded(result);
        }
    }
}
