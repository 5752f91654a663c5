/*
 * Restores the page selection listener on the gallery, skipping the call when the viewer holds
 * none.
 */
package com.ralralio.common.viewer;

final class ReattachSelectionListener implements Runnable {
	final BookViewer viewer;
	
	ReattachSelectionListener(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		if (this.viewer.pageSelectionListener != null)
			this.viewer.gallery.setOnItemSelectedListener(viewer.pageSelectionListener);
	}
}
