/*
 * Rebuilds the pager and restores the current hyperlink: the link is read before the adapter is
 * reset and the pages are resized; then read-only documents paginate first while others navigate
 * at once.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageFactory;

final class PageLinkNavigationTask implements Runnable {
	final BookViewer viewer;
	
	PageLinkNavigationTask(final BookViewer viewer) {
		super();
		this.viewer = viewer;
	}

	@Override public final void run() {
		if (this.viewer.pageNavigation == null) return;
		final Hyperlink hyperlink =
				this.viewer.pageNavigation.getCurrentLink();
		this.viewer.setupPagerAdapter();
		final PageFactory factory =
				this.viewer.pageNavigation.getDocumentProvider();
		this.viewer.sizePages(factory);
		// For read-only documents the jump waits for LinkProgressListener, which shows progress
		// starting from 0 and navigates when pagination finishes.
		if (this.viewer.document.isReadOnly()) {
			this.viewer.showProgress(0);
			final PageListener listener =
					new LinkProgressListener(this,
							factory, hyperlink);
			factory.startPagination(listener);
		}
		else {
			this.viewer.setupNavigator(factory);
			this.viewer.goToLink(hyperlink);
		}
	}
}
