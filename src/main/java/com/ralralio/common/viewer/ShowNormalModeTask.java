/*
 * Hides the viewer's widgets only when it is in normal mode with no open menus and no popup
 * showing.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.viewer.navigation.BookNavigator.ViewerMode;

final class ShowNormalModeTask implements Runnable {
	final BookViewer viewer;
	
	ShowNormalModeTask(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void run() {
		if (this.viewer.viewerMode != ViewerMode.NORMAL) return;
		if (!this.viewer.openMenus.isEmpty()) return;
		if (this.viewer.popup != null)
			if (this.viewer.popup.isShowing())
				return;
		this.viewer.hideWidgets(true);
	}
}
