/*
 * Runnable that puts the viewer into drawing mode when run.
 */
package com.ralralio.common.viewer;

final class OpenModeTask implements Runnable {
	final BookViewer viewer;
	
	OpenModeTask(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void run() {
		this.viewer.startDrawing();
	}
}
