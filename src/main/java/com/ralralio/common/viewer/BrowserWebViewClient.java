/*
 * Web view client for SimpleWebBrowser: it refreshes the options menu when history changes, sets
 * the activity title when a page finishes, and diverts URLs that map to an external intent or to
 * playable media away from the WebView.
 */
package com.ralralio.common.viewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralralio.common.media.ExternalPlayableUrl;
import com.ralralio.common.media.FSPlayerActivity;
import com.ralralio.common.media.MediaPlayerFactory;
import com.ralralio.common.utility.UrlIntents;

final class BrowserWebViewClient
extends WebViewClient {
	final SimpleWebBrowser browser;
	
	BrowserWebViewClient(final SimpleWebBrowser browser) {
		super();
		this.browser = browser;
	}

	@Override public final void doUpdateVisitedHistory(final WebView view,
			final String url, final boolean isReload) {
		// Reloads leave history unchanged, so only real navigation rebuilds the menu that enables
		// back and forward.
		if (!isReload)
			this.browser.supportInvalidateOptionsMenu();
	}

	@Override public final void onPageFinished(final WebView view,
			final String url) {
		this.browser.setTitle(view.getTitle());
	}

	@Override public final void onPageStarted(final WebView view,
			final String url, final Bitmap favicon) {
	}

	@Override public final boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		boolean mediaLaunch;
		final Intent intent = UrlIntents.createIntent(url);
		if (intent != null) {
			this.browser.startActivityWithChooser(intent, null);
			mediaLaunch = true;
		}
		else if (MediaPlayerFactory.isSupported(url)) {
			final ExternalPlayableUrl playable = new ExternalPlayableUrl(url);
			FSPlayerActivity.start(this.browser, null, playable, 0, false);
			mediaLaunch = true;
		}
		else
			mediaLaunch = false;
		// Returning true keeps the WebView from loading the URL itself; false lets it load
		// normally.
		return mediaLaunch;
	}
}
