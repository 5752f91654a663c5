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
		// galleryItemListener; it is reattached after the gallery has laid out
		// and dispatched the selection.
		this.viewer.gallery.setOnItemSelectedListener(null);
		this.viewer.gallery.setSelection(this.position, false);
		if (!this.viewer.galleryVisible) {
			// Hidden thumbnails stay at 15% opacity after the jump.
			final float gallery_alpha = 0.15F;
			ViewAnimationUtils.fadeTo(this.viewer.gallery, gallery_alpha, 0);
		}
		this.viewer.gallery.post(new Runnable() {
			@Override public void run() {
				viewer.gallery.post(new Runnable() {
					@Override public void run() {
						viewer.gallery.setOnItemSelectedListener(
								viewer.pageSelectionListener);
					}
				});
			}
		});
	}
}
