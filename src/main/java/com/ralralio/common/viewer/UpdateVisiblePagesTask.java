/*
 * Walks the pages adjacent to the current position, recycling those found in the visible set and
 * pausing the rest; nothing happens without page navigation.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.viewer.pageview.PageView;

final class UpdateVisiblePagesTask implements
		Runnable {
	final BookViewer viewer;
	
	UpdateVisiblePagesTask(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		if (this.viewer.pageNavigation == null) return;
		final PageView[] current =
				this.viewer.pageNavigation.getVisiblePages(true);
		final PageView[] document =
				this.viewer.pageNavigation.getAdjacentPages();
		for (final PageView page: document) {
			// indexOf returns -1 when the page is not in the visible array.
			final int old =
					org.apache.commons.lang3.ArrayUtils.indexOf(current, page);

			if (old >= 0)
				page.recycle();
			else
				page.onPause();
		}
	}
}
