/*
 * Binds an item's cover to an ImageView, using the item's cache key as the view tag and falling
 * back to the item hash. A load starts only when that tag differs from the one already on the
 * view, and the image is cleared first. run cancels any earlier task stored under cover_image_task
 * and waits until the view has a size, retrying every 100 ms. It then starts an async load at that
 * size, and CoverLoadCallback applies the result.
 */
package com.ralralio.common.store;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;

import java.util.Map;

final class CoverLoader2 implements Runnable {

    Map book;
    ImageView coverView;
    Object tag;

    private CoverLoader2(Map book, ImageView coverView, Object tag) {
        this.book = book;
        this.coverView = coverView;
        this.tag = tag;
        coverView.setTag(tag);
        coverView.setImageBitmap(null);
    }

    static void bind(Map book, ImageView coverView, int itemHash) {
        Object cacheKey = CoverLoader.buildCacheKey(book);
        Object tag = (cacheKey != null ? cacheKey : itemHash);
        // An equal tag means this cover is already shown or loading in this view, so nothing is
        // restarted and the image does not flicker.
        if (!tag.equals(coverView.getTag())) {
            CoverLoader2 loader = new CoverLoader2(book, coverView, tag);
            loader.run();
        }
    }

    @Override
    public final void run() {
        // A retry stops as soon as the view has been re-tagged for another item.
        if (tag.equals(coverView.getTag())) {
            AsyncTask task = (AsyncTask)coverView.getTag(ViewIds.cover_image_task);
            if (task != null) {
                task.cancel(false);
            }
            int width = coverView.getWidth();
            int height = coverView.getHeight();
            if (width > 0 && height > 0) {
                coverView.setTag(ViewIds.cover_image_task,
                    CoverLoader.loadCoverAsync(book, width, height, new CoverLoadCallback(this)));
            }
            else {
                // The view has no size yet, try again shortly
                Ralralio.postOnMainDelayed(this, 100L);
            }
        }
    }

}
