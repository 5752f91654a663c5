package com.ralralio.common.viewer;

import com.ralralio.common.utility.ViewAnimationUtils;

final class ScrollToPositionTask implements Runnable {
	final BookViewer viewer; final int position;
	
	ScrollToPositionTask(final BookViewer viewer, final int position) {
		this.viewer = viewer;
		this.position = position;
	}

	@Override public final void run() {
		// The listener is detached so the programmatic selection does not reach
		// galleryItemListener; it is reattached at the end.
		this.viewer.thumbGallery.setOnItemSelectedListener(null);
		this.viewer.thumbGallery.setSelection(this.position, false);
		if (!this.viewer.thumbsVisible) {
			// Hidden thumbnails stay at 15% opacity after the jump.
			final float gallery_alpha = 0.15F;
			ViewAnimationUtils.fadeTo(this.viewer.thumbGallery, gallery_alpha, 0);
		}
		this.viewer.thumbGallery.setOnItemSelectedListener(
				this.viewer.galleryItemListener);
	}
}
