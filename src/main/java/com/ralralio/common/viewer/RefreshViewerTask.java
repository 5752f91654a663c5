/*
 * Runnable that starts a search in the viewer when run.
 */
package com.ralralio.common.viewer;

final class RefreshViewerTask implements Runnable {
	final BookViewer viewer;
	
	RefreshViewerTask(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		this.viewer.startSearch();
	}
}
