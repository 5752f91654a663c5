/*
 * Reopens the last viewed page from the document's preferences when the stored pages-per-screen
 * value differs from the current one; otherwise it clears balloons on the adjacent pages.
 */
package com.ralralio.common.viewer;

import android.content.SharedPreferences;

import com.ralralio.common.document.HyperlinkParser;
import com.ralralio.common.document.StringConvertibleLink;
import com.ralralio.common.viewer.pageview.PageView;

final class RestoreLastPositionTask implements Runnable {
	final BookViewer viewer;
	
	RestoreLastPositionTask(final BookViewer viewer) {
		this.viewer = viewer;
	}
	
	@Override public final void run() {
		if (this.viewer.document == null) return;
		final SharedPreferences prefs =
				this.viewer.document.getPreferences();
		// A missing value reads as -1; a saved link that is absent or fails to parse leaves the
		// position unchanged.
		final int orientation = prefs.getInt("LastOrientation.viewer", -1);
		if (orientation != this.viewer.pageNavigation.getPagesPerScreen()) {
			final String url = prefs.getString("LastViewedPage.viewer", null);
			if (url != null) {
				final StringConvertibleLink hyperlink =
						HyperlinkParser.fromString(url);
				if (hyperlink != null)
					this.viewer.goToLink(hyperlink);
			}
		}
		else
			for (final PageView page: this.viewer.pageNavigation.getAdjacentPages())
				page.clearBalloons();
	}
}
