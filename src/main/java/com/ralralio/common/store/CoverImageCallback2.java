/*
 * Delivers an asynchronously loaded cover to a list cell, but only when the cell's holder still
 * shows the bundle the load was started for. Otherwise the bitmap is dropped, because the cell has
 * since been reused.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;

final class CoverImageCallback2 implements BitmapCallback {
   final BundleListAdapter adapter;
   final String bundleId;
   final BundleViewHolder holder;
   
   CoverImageCallback2(
         BundleListAdapter aAdapter, String aBundleId, BundleViewHolder aHolder) {
      adapter = aAdapter;
      bundleId = aBundleId;
      holder = aHolder;
   }
   
   @Override
   public void onBitmapLoaded(Bitmap bitmap) {
      boolean matchingIcon = bundleId.equals(holder.bundleId);
      if (matchingIcon) {
         holder.icon.setImageBitmap(bitmap);
      }
   }
}
