/*
 * Runnable that restarts text annotation on the viewer with its existing textAnnot state.
 */
package com.ralralio.common.viewer;

final class ApplyPendingLinkTask implements Runnable {
	final BookViewer viewer;
	
	ApplyPendingLinkTask(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void run() {
		this.viewer.startTextAnnotation(this.viewer.textAnnot);
	}
}
