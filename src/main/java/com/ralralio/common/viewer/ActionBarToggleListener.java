/*
 * Keeps the browser chrome in step with fullscreen video: entering fullscreen hides the system
 * navigation and the action bar, and leaving fullscreen shows both again.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.media.FullscreenToggleListener;

final class ActionBarToggleListener implements FullscreenToggleListener {
	final android.support.v7.app.ActionBar actionBar;
	final SimpleWebBrowser browser;
	
	ActionBarToggleListener(final SimpleWebBrowser browser,
			final android.support.v7.app.ActionBar actionBar) {
		this.browser = browser;
		this.actionBar = actionBar;
	}

	@Override public final void onFullscreenToggle(final boolean isFullscreen) {
		this.browser.viewerUtil.setNavigationHidden(isFullscreen);
		if (isFullscreen)
			this.actionBar.hide();
		else
			this.actionBar.show();

	}
}
