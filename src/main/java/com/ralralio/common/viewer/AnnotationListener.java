/*
 * Bridges annotation callbacks to the BookViewer: finishing ends drawing mode, saving stores a
 * page's graphic annotation bytes through the current page factory, and clearing wipes both the
 * factory's stored drawings and those shown on the pages.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.viewer.annotations.AnnotationCallbacks;
import com.ralralio.common.viewer.pageview.PageFactory;
import com.ralralio.common.viewer.pageview.PageView;

final class AnnotationListener implements
		AnnotationCallbacks {
	final BookViewer viewer;
	
	AnnotationListener(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void onFinished() {
		this.viewer.endDrawing();
	}

	@Override public final void saveAnnotation(final int pageNum,
			final byte[] data) {
		final PageFactory pageFactory =
				this.viewer.pageNavigation.getDocumentProvider();
		pageFactory.saveGraphicAnnot(pageNum, data);
	}

	@Override public final void clearAnnotations() {
		final PageFactory pageFactory =
				this.viewer.pageNavigation.getDocumentProvider();
		// onDetach removes the factory's stored drawings before every page's graphic annotation
		// is cleared.
		pageFactory.onDetach();
		// Only the adjacent pages currently held by the navigation are reset; passing null removes
		// each page's drawing.
		final PageView[] current =
				this.viewer.pageNavigation.getAdjacentPages();
		for (final PageView page: current)
			page.setGraphicAnnot(null);
	}
}
