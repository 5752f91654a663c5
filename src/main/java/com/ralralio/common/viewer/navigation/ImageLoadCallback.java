/*
 * Receives the bitmap loaded for a CachedImageView, shows it and caches it with the page number
 * captured when the request was made.
 */
package com.ralralio.common.viewer.navigation;

import android.graphics.Bitmap;

import com.ralralio.common.utility.BitmapCallback;

final class ImageLoadCallback implements BitmapCallback {
	final CachedImageView view;
	final int pageNumber;
	
	ImageLoadCallback(CachedImageView view, int pageNo) {
		this.view = view;
		pageNumber = pageNo;
	}
	
	@Override
	public void onBitmapLoaded(String path, Bitmap retrievedBitmap) {
		// The path is compared with == rather than equals, so a result counts only if it is the
		// very String the view now holds; results for a path the view has left are dropped.
		if (retrievedBitmap != null && path == this.view.imagePath) {
			view.setImageBitmap(retrievedBitmap);
			CachedImageView.imageCache.put(view.imagePath, new BitmapCacheEntry(view.imagePath, retrievedBitmap, pageNumber));
		}
	}
}
