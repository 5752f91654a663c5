/*
 * Supplies page thumbnails to a Gallery, either one page per item or two facing pages side by
 * side. Each thumbnail path comes from ThumbnailService for a page index and is loaded at
 * thumbHeight through one shared ImageLoader. thumbHeight is taken from the parent's layout height
 * on first use, and GalleryScaleListener resets it after a pinch so that items follow the resized
 * gallery.
 */
package com.ralralio.common.viewer.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.ralralio.common.DrawableIds;
import com.ralralio.common.library.ThumbnailService;
import com.ralralio.common.utility.ImageLoader;

import java.io.File;

public final class ThumbnailGalleryAdapter extends BaseAdapter {
	
	File bookFile;
	public int pageCount;
	public boolean hasCover, dualPage;
	float density;
	/**
	 * -1 means the height is not yet known; getView then fills it from the parent's layout height.
	 */
	int thumbHeight = -1;
	ImageLoader thumbCache;

	public ThumbnailGalleryAdapter(Context context, File bookFile, int pageCount, boolean dualPages, boolean hasCover) {
		this.bookFile = bookFile;
		this.pageCount = pageCount;
		this.hasCover = hasCover;
		this.dualPage = dualPages;
		this.density = context.getResources().getDisplayMetrics().density;
		this.thumbCache = new ImageLoader();
	}
	
	@Override
	public final int getCount() {
		// In dual mode a cover adds one slot and an odd total rounds up. For example, 5 pages with
		// a cover become 6 slots and 3 items, while 4 pages without a cover give 2 items.
		if (dualPage){
			int items = pageCount;
			if (hasCover) items++;
			items += items % 2;
			return items / 2;
		}
		else {
			return pageCount;
		}
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (thumbHeight < 0){
			thumbHeight = parent.getLayoutParams().height;
		}
		if (dualPage){
			int baseIndex = position * 2;
			// With a cover, item 0 pairs index -1 with page 0, and item 1 shows pages 1 and 2.
			if (hasCover) baseIndex--;
			
			CachedImageView rightImage = null, leftImage = null;
			if (convertView != null && convertView instanceof LinearLayout){
				view = convertView;
				LinearLayout layout = (LinearLayout)view;
				leftImage = (CachedImageView)layout.findViewById(1);
				rightImage = (CachedImageView)layout.findViewById(2);
			}
			else {
				LinearLayout stack = new LinearLayout(parent.getContext());
				view = stack;
				stack.setOrientation(LinearLayout.HORIZONTAL);
				leftImage = new CachedImageView(parent.getContext());
				rightImage = new CachedImageView(parent.getContext());
				stack.addView(leftImage);
				stack.addView(rightImage);
			}
			
			File thumbFile = ThumbnailService.getThumbFile(bookFile, baseIndex);
			// Each image loads the thumbnail for its index at thumbHeight. The returned flags
			// decide whether the sizing and framing below are applied.
			boolean rightLoaded = leftImage.loadImage(thumbFile.getAbsolutePath(), thumbHeight, thumbCache);
			
			thumbFile = ThumbnailService.getThumbFile(bookFile, baseIndex + 1);
			boolean leftLoaded = rightImage.loadImage(thumbFile.getAbsolutePath(), thumbHeight, thumbCache);
			
			// Layout, padding and the frame background are set only when at least one image
			// loaded. Otherwise the view keeps its earlier parameters.
			if (rightLoaded || leftLoaded){
				if (rightLoaded){
					leftImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				}
				if (leftLoaded){
					rightImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				}
				
				view.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				// The padding is 2 density-independent pixels, which is 3 pixels at density 1.5.
				int padding = Math.round(density * 2);
				view.setPadding(padding, padding, padding, padding);
				view.setBackgroundResource(DrawableIds.background_thumb_item);
			}
		}
		else {
			CachedImageView imageView = null;
			// Single mode reuses only a CachedImageView; any other recycled view, such as a
			// dual-mode row, is replaced.
			if (convertView != null && convertView instanceof CachedImageView){
				view = convertView;
				imageView = (CachedImageView)view;
			}
			else {
				imageView = new CachedImageView(parent.getContext());
				view = imageView;
			}
			
			File thumbFile = ThumbnailService.getThumbFile(bookFile, position);
			boolean loaded = imageView.loadImage(thumbFile.getAbsolutePath(), thumbHeight, thumbCache);
			if (loaded){
				imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				int padding = Math.round(density * 2);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setBackgroundResource(DrawableIds.background_thumb_item);
			}
		}
		return view;
	}

}
