package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Keeps the ImageView of the view that was current when loading started.
 */
final class CoverImageCallback implements BitmapCallback
{
	final BundleInfoFragment 	fragment;
	final ImageView 		 	cover;
	
	
	CoverImageCallback(BundleInfoFragment fragment, ImageView cover)
	{
		this.fragment = fragment;
		this.cover = cover;
	}
	
	
	@Override
	public final void onBitmapLoaded(Bitmap bitmap)
	{
			// Only update if the download button is still valid, i.e. the
			// fragment's view still exists.
		if(fragment.hasDownloadButton())
			cover.setImageBitmap(bitmap);
	} 	
}
