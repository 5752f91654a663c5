/*
 * Shows a page image, taking the bitmap from a cache shared by every instance or asking the
 * ImageLoader for it; ImageLoadCallback later shows the loaded bitmap and caches it. loadImage
 * first drops any queued request for the previous path, then reads the file's pixel size without
 * decoding it. onMeasure uses that size to derive the width from the height it is given.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ralralio.common.utility.ImageLoader;
import com.ralralio.common.utility.LoadRequest;

import java.util.WeakHashMap;

public final class CachedImageView extends ImageView {
	String imagePath = null;
	int pageNumber = 0;
	int imageWidth;
	int imageHeight;
	/**
	 * Keyed by image path; WeakHashMap lets an entry go once no strong reference to its key
	 * remains.
	 */
	static WeakHashMap<Object, BitmapCacheEntry> imageCache =
			new WeakHashMap<Object, BitmapCacheEntry>(10);

	public CachedImageView(Context context) {
		super(context);
	}

	public boolean loadImage(String newPath, int newPageNo, ImageLoader loader) {
		boolean imageChanged;
		// Reloads on a new or null path or a different page number; the same path and page returns
		// false with nothing done.
		if (newPath == null || this.imagePath == null || !newPath.equals(this.imagePath) || this.pageNumber != newPageNo) {
			if (this.imagePath != null) {
				// After a removal, i and cnt both step back so the element that shifted into slot
				// i is checked too.
				for (int i=0, cnt=loader.pending.size(); i < cnt; i++) {
					LoadRequest req = (LoadRequest) loader.pending.get(i);  // remove old image load request
					if (req.path.equals(this.imagePath)) {
						loader.pending.remove(i);
						i--;
						cnt--;
					}
				}
			}
			BitmapCacheEntry cached = CachedImageView.imageCache.get(newPath);
			this.imagePath = newPath;
			this.pageNumber = newPageNo;
			if (this.imagePath != null) {
				try {  // read the image dimensions
					BitmapFactory.Options bro = new BitmapFactory.Options();
					bro.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(this.imagePath, bro);
					imageWidth = bro.outWidth;
					imageHeight = bro.outHeight;
					Bitmap useCachedBitmap = null;
					// A cached bitmap is reused only when the page number also matches; otherwise
					// the image is cleared and a new load is queued.
					if (cached != null && cached.pageNumber == newPageNo) {
						this.imagePath = (String) cached.imageRef.get();
						if (this.imagePath == null)
							this.imagePath = newPath;
						useCachedBitmap = cached.bitmap;
					}
					if (useCachedBitmap != null) {
						setImageBitmap(useCachedBitmap);
					} else {
						setImageResource(0);
						ImageLoadCallback callback = new ImageLoadCallback(this, newPageNo);
						loader.submit(this.imagePath, newPageNo, callback);
					}
				} catch (Throwable pfe) {}
			} else {
				setImageResource(0);
			}
			imageChanged = true;
		} else {
			imageChanged = false;
		}
		return imageChanged;
	}

	public String getImagePath() {
		return imagePath;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Example: a 600x1200 image given an 800 pixel height measures 800*600/1200 = 400 wide;
		// heightSpec's mode is ignored.
		if (imageHeight > 0) { // fix width to preserve aspect ratio
			int maxHeight = View.MeasureSpec.getSize(heightSpec);
			int desiredW = maxHeight * imageWidth / imageHeight;
			setMeasuredDimension(desiredW, maxHeight);
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
	}

}
