/*
 * Background task that builds a cover with a drop shadow and caches the finished image under a key
 * of its own. A cached shadowed image is simply decoded to the target size. Otherwise the
 * full-size cover comes from CoverLoader, is drawn with a shadow at the container's proportions,
 * written to the shared cover cache as PNG and decoded back from there. Failures end in the icon
 * for the params' format.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.CacheEditor;
import com.ralralio.common.utility.CacheSnapshot;
import com.ralralio.common.utility.FileUtils;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Map;

final class ShadowedCoverTask extends AsyncTask {

    final BitmapCallback callback;
    /**
     * outWidth and outHeight are the container size; targetWidth and targetHeight are the size the
     * cover is scaled into inside it.
     */
    final int outHeight;
    final int outWidth;
    final Map params;
    final int targetHeight;
    final int targetWidth;

    ShadowedCoverTask(Map params, int scaleWidth, int scaleHeight, int containerWidth, int containerHeight, BitmapCallback callback) {
        this.params = params;
        this.targetWidth = scaleWidth;
        this.targetHeight = scaleHeight;
        this.outWidth = containerWidth;
        this.outHeight = containerHeight;
        this.callback = callback;
    }

    private Bitmap createShadowedCover() {
        Bitmap bitmap = null;
        String key = CoverLoader.buildCacheKeyWithSuffix(this.params, "-shadowed");
        if (key != null) {
            // A fresh shadowed entry skips loading and shading the cover.
            CacheSnapshot cacheEntry = CoverLoader.getCacheEntry(key);
            if (cacheEntry != null) {
                return CoverLoader.loadBitmapFromEntry(cacheEntry, this.targetWidth, this.targetHeight);
            }
            // This key is non-null, since the same id and this thread's digest already produced
            // key.
            String coverKey = CoverLoader.buildCacheKey(this.params);
            // Zero bounds load the cover unscaled, so the shadow is drawn at full resolution.
            // loadCover also checks this task for cancellation.
            Bitmap cover = CoverLoader.loadCover(this.params, 0, 0, coverKey, this);
            if (cover != null) {
                float scalefactor;
                // Picks the limiting side when the cover is fitted into the target box; the factor
                // maps target pixels to cover pixels. Example: a 600x900 cover in a 200x200 target
                // gives 200*600/900 = 133, which fits, so the factor is 900/200 = 4.5 and a
                // 220x240 container becomes 990x1080.
                if (((float) this.targetHeight) * ((float) cover.getWidth()) / ((float) cover.getHeight()) <= ((float) this.targetWidth)) {
                    scalefactor = ((float) cover.getHeight()) / ((float) this.targetHeight);
                } else {
                    scalefactor = ((float) cover.getWidth()) / ((float) this.targetWidth);
                }
                cover = BitmapUtils.addShadow(cover, Math.round(scalefactor * ((float) this.outWidth)), Math.round(scalefactor * ((float) this.outHeight)));
                if (cover != null) {
                    OutputStream stream = null;
                    CacheEditor editor = null;
                    try {
                        editor = CoverLoader.coverCache.edit(key);
                        // Without a cache editor, the full-size shadowed bitmap is returned
                        // unscaled.
                        if (editor == null) {
                            return cover;
                        }
                        stream = editor.newOutputStream();
                        stream = new BufferedOutputStream(stream);
                        // PNG is lossless, so the quality argument is ignored.
                        cover.compress(Bitmap.CompressFormat.PNG, 0, stream);
                        stream.close();
                        editor.commit();
                        // Reading back from the cache lets the stored image be decoded at the
                        // target size; if that fails, the full-size bitmap is returned instead.
                        cacheEntry = CoverLoader.getCacheEntry(key);
                        if (cacheEntry == null) {
                            return cover;
                        }
                        bitmap = CoverLoader.loadBitmapFromEntry(cacheEntry, this.targetWidth, this.targetHeight);
                        return bitmap;
                    } catch (Exception e) {
                        // falls back to the format icon below
                    } finally {
                        FileUtils.closeQuietly(stream);
                        if (editor != null) {
                            editor.release();
                        }
                    }
                }
            }
        }
        try {
            bitmap = BitmapFactory.decodeResource(Ralralio.getInstance().getResources(), PublicationUtils.iconForFormat((String) this.params.get("format")));
        } catch (Throwable th2) {
        }
        return bitmap;
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return createShadowedCover();
    }

    @Override
    protected final void onPostExecute(Object bitmap) {
        Bitmap result = (Bitmap) bitmap;
        if (this.callback != null && result != null) {
            this.callback.onBitmapLoaded(result);
        }
    }
}
