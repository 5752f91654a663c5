/*
 * Runnable that, when run, navigates the viewer to the hyperlink captured at construction.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.document.Hyperlink;

final class OpenHyperlinkTask implements Runnable {
	final BookViewer viewer;
	final Hyperlink hyperlink;
	
	OpenHyperlinkTask(final BookViewer viewer,
			final Hyperlink hyperlink) {
		this.viewer = viewer;
		this.hyperlink = hyperlink;
	}
	
	@Override public final void run() {
		this.viewer.navigateToLink(this.hyperlink);
	}
}
