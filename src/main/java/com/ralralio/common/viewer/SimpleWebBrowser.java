/*
 * Activity that shows one URL, taken from the launching intent's data, in a full-window WebView
 * with fullscreen video support. BrowserWebViewClient handles navigation and keeps the menu in
 * step with history, and BrowserChromeClient feeds page-load progress to a top progress bar.
 * ActionBarToggleListener hides the action bar and navigation during fullscreen video. The options
 * menu offers back, forward, reload and opening the page in another app.
 */
package com.ralralio.common.viewer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.media.VideoChromeClient;
import com.ralralio.common.media.VideoEnabledWebView;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.SystemUi;
import com.ralralio.common.utility.SystemUiController;
import com.ralralio.common.utility.ViewAnimationUtils;

public class SimpleWebBrowser
extends BaseActivity {
	WebView webView;
	VideoChromeClient chromeClient;
	SystemUiController viewerUtil;
	ProgressBar progressBar;
	
	/**
	 * Returns {@code true} if the given URL does not point to an SWF resource.
	 */
	public static boolean isNotSwf(final String url) {
		return !"swf".equals(FileUtils.getExtension(url));
	}
	
	/**
	 * Exits fullscreen video or goes back in history or exits the activity.
	 */
	@Override public void onBackPressed() {
		if (!this.chromeClient.exitFullscreen())
			if (this.webView.canGoBack())
				this.webView.goBack();
			else
				super.onBackPressed();
	}
	
	@Override protected void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		// Window features must be requested before setContentView, which is why this comes first.
		super.supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		final android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		super.setWindowBackground(Color.BLACK);
		this.viewerUtil = SystemUi.createUiController(this, null, false);
		this.webView = new VideoEnabledWebView(this);
		final WebSettings settings = this.webView.getSettings();
		// Shared WebView settings are applied before any URL loads.
		ViewAnimationUtils.configureWebSettings(settings);
		this.webView.setWebViewClient(new BrowserWebViewClient(this));
		// The WebView fills the content area.
		super.setContentView(this.webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The window progress feature draws nothing in AppCompat, so page loads show on this bar.
		this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The maximum of 10000 pairs with BrowserChromeClient's scaling of progress by 100, so 100
		// percent fills the bar.
		this.progressBar.setMax(10000);
		// Added over the WebView at the top of the content frame, full width with its own wrapped
		// height.
		super.addContentView(this.progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		final ViewGroup webContentView = (ViewGroup)this.findViewById(android.R.id.content);
		this.chromeClient = new BrowserChromeClient(this, webContentView, this.webView);
		// Fullscreen changes from the chrome client go to ActionBarToggleListener, which also
		// toggles system navigation through viewerUtil.
		this.chromeClient.fullscreenListener = new ActionBarToggleListener(this, actionBar);
		this.webView.setWebChromeClient(this.chromeClient);
		// Intent data is required; a launch without a data URI fails here.
		final String url = super.getIntent().getData().toString();
		this.webView.loadUrl(url);
	}
	
	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		super.getMenuInflater().inflate(ScreenIds.web_browser, menu);
		return true;
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its parent before being destroyed, and any exception during
		// teardown is logged rather than thrown.
		if (this.webView != null)
			try {
				final ViewGroup layout = (ViewGroup)this.webView.getParent();
				layout.removeView(this.webView);
				this.webView.destroy();
				this.webView = null;
			} catch (final Throwable e) {
				Log.wtf("Ralralio", e);
			}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean value;
		final int id = item.getItemId();
		/**/ if (id == android.R.id.home) {
			this.finish();
			value = true;
		}
		else if (id == ViewIds.mitem_forward) {
			this.webView.goForward();
			// Invalidating makes onPrepareOptionsMenu check again which history directions are
			// available.
			this.supportInvalidateOptionsMenu();
			value = true;
		}
		else if (id == ViewIds.mitem_backward) {
			this.webView.goBack();
			this.supportInvalidateOptionsMenu();
			value = true;
		}
		else if (id == ViewIds.mitem_refresh) {
			this.webView.reload();
			value = true;
		}
		else if (id == ViewIds.mitem_open_chrome) {
			// With no current URL nothing opens, but the item still counts as handled.
			final String url = this.webView.getUrl();
			if (org.apache.commons.lang3.StringUtils.isNotEmpty((CharSequence)url)) {

				final Uri uri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				final String title = this.getString(StringIds.open_url_with);
				this.startActivityWithChooser(intent, title);
			}
			value = true;
		}
		else
			value = super.onOptionsItemSelected(item);
		return value;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from Honeycomb, so older versions skip them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		this.webView.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Forward and back are enabled only when the WebView history allows that step.
		menu.findItem(ViewIds.mitem_forward).setEnabled(webView.canGoForward());
		menu.findItem(ViewIds.mitem_backward).setEnabled(webView.canGoBack());
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		this.webView.onResume();
	}
}
