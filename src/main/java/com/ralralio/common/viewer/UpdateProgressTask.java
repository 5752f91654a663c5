/*
 * Sets the seek bar to the pager's current item; before Honeycomb it is first reset to 0.
 */
package com.ralralio.common.viewer;

import android.os.Build;

final class UpdateProgressTask implements
		Runnable {
	final BookViewer viewer;
	
	UpdateProgressTask(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			this.viewer.seekBar.setProgress(0);
		this.viewer.seekBar.setProgress(
				this.viewer.pager.getCurrentItem());
	}
}
