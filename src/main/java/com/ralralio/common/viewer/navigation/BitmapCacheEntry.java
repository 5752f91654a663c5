package com.ralralio.common.viewer.navigation;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

/**
 * Holds the path only weakly, so the entry does not keep its own key in the WeakHashMap alive. The
 * bitmap is held strongly.
 */
final class BitmapCacheEntry {
	public WeakReference<String> imageRef;
	public Bitmap bitmap;
	public int pageNumber;
	/**
	 * Initializes a cache map entry with the image and its associated path & page number
	 * @param path Path of the loaded image.
	 * @param bitmap Reference to the loaded image.
	 */
	public BitmapCacheEntry(String path, Bitmap bitmap, int pageNumber) {
		this.imageRef = new WeakReference<String>(path);
		this.bitmap = bitmap;
		this.pageNumber = pageNumber;
	}
	
}
