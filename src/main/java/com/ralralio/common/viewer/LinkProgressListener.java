/*
 * Follows pagination started by PageLinkNavigationTask: it reports progress while pages are
 * counted, then on completion sets up navigation and jumps to the saved link; each callback does
 * nothing once the viewer's document is null.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.PageListener;
import com.ralralio.common.viewer.pageview.PageFactory;

final class LinkProgressListener implements
		PageListener {
	final PageLinkNavigationTask outer;
	final Hyperlink hyperlink; final PageFactory pageView;
	
	LinkProgressListener(final PageLinkNavigationTask outer,
			final PageFactory pageView, final Hyperlink hyperlink) {
		this.outer = outer;
		this.pageView = pageView;
		this.hyperlink = hyperlink;
	}

	@Override public final void onChanged() {
		if (this.outer.viewer.document == null) return;
		this.outer.viewer.showProgress(100);
		this.outer.viewer.setupNavigator(this.pageView);
		this.outer.viewer.goToLink(this.hyperlink);
	}

	@Override public final void onRangeChanged(final int positionStart,
			final int itemCount) {
		if (this.outer.viewer.document == null) return;
		// Progress is positionStart as a percentage of itemCount; e.g. positionStart 3 with
		// itemCount 12 gives 300/12 = 25.
		final float pageProgress =
				(float)(positionStart * 100) / itemCount;
		final int progress = Math.round(pageProgress);
		this.outer.viewer.showProgress(progress);
	}
}
