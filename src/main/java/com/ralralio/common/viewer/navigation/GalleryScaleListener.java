/*
 * Resizes a thumbnail gallery with a pinch. Each scale step multiplies the gallery's layout height
 * by the gesture's factor, clamps the result and has the adapter rebuild its items. When the
 * gesture ends, the adapter's cached thumbnail height is reset to -1, so the next getView takes
 * the parent's new height.
 */
package com.ralralio.common.viewer.navigation;

import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.Gallery;

public final class GalleryScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	
	final Gallery gallery;
	final ThumbnailGalleryAdapter adapter;
	
	public GalleryScaleListener(ThumbnailGalleryAdapter adapter, Gallery gallery){
		super();
		this.adapter = adapter;
		this.gallery = gallery;
	}
	
	@Override
	public final boolean onScale(ScaleGestureDetector detector){
		
		final float scale = detector.getScaleFactor(); 
		
		// Bounds are 80 and 396 density-independent pixels, so at density 2.0 the height stays
		// between 160 and 792 pixels. For example, a height of 300 with factor 1.1 becomes 330.
		final int minHeight = Math.round(80 * adapter.density);
		final int maxHeight = Math.round(396 * adapter.density);		
		ViewGroup.LayoutParams galleryParams = gallery.getLayoutParams();
		galleryParams.height = Math.max(minHeight, Math.min(Math.round(scale * galleryParams.height), maxHeight));
		gallery.setLayoutParams(galleryParams);
		
		adapter.notifyDataSetChanged();
		return true;
	}
	
	@Override
	public final void onScaleEnd(ScaleGestureDetector detector){
		adapter.thumbHeight = -1;
		adapter.notifyDataSetChanged();
	}

}
