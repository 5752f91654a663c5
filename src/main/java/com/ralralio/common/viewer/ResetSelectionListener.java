/*
 * Runnable that sets the gallery's item selection listener back to the viewer's page selection
 * listener.
 */
package com.ralralio.common.viewer;

final class ResetSelectionListener implements Runnable {
	final BookViewer viewer;
	
	ResetSelectionListener(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		this.viewer.gallery.setOnItemSelectedListener(
				this.viewer.pageSelectionListener);
	}
}
