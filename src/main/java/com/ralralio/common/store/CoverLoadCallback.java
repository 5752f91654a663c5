/*
 * Puts a loaded cover into the view only if the view's tag still equals the loader's tag, so a
 * cell reused for another item ignores a late bitmap. After that it removes the finished task from
 * the view.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;

import com.ralralio.common.ViewIds;

final class CoverLoadCallback implements BitmapCallback {

    final CoverLoader2 loader;

    CoverLoadCallback(CoverLoader2 loader) {
        this.loader = loader;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        if (loader.tag.equals(loader.coverView.getTag())) {
            loader.coverView.setImageBitmap(bitmap);
            loader.coverView.setTag(ViewIds.cover_image_task, null);
        }
    }

}
