package com.ralralio.common.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralralio.common.media.VideoChromeClient;

final class BrowserChromeClient
extends VideoChromeClient {
	final SimpleWebBrowser browser;
	
	BrowserChromeClient(final SimpleWebBrowser activity,
			final ViewGroup root, final View target) {
		super(root, target);
		this.browser = activity;
	}

	@Override public final void onProgressChanged(final WebView view,
			final int newProgress) {
		// WebView reports 0–100; scaling by 100 gives the 0–10000 range of the window progress
		// feature, e.g. 42 becomes 4200. Like that feature, the bar hides at 10000.
		this.browser.progressBar.setProgress(newProgress * 100);
		this.browser.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);

	}
}
