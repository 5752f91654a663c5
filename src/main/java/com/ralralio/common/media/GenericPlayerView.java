/*
 * Web view that plays a playable link. The constructor inflates the layout and wires up a page
 * client, a chrome client with a release callback and two script bridges, then shows either a
 * close button or a thin strip along the top. start loads the URI (resolved through the decrypter
 * if one is set) only once, then resumes the WebView on every call. pause pauses the WebView, and
 * release tears down video state, navigates away and hands off to the superclass. Parent views are
 * kept from intercepting touches that begin on the player.
 */
package com.ralralio.common.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.PlayableLink;
import com.ralralio.common.utility.ViewAnimationUtils;

public final class GenericPlayerView extends MediaView {

	WebView webView;
	ProgressBar progressBar;
	/**
	 * Set by the first start so the page is loaded only once; nothing shown here clears it.
	 */
	boolean loaded;
	VideoChromeClient chromeClient;
	SingleTapListener tapListener;

	@SuppressLint("NewApi")
	GenericPlayerView(
			Context context,
			String boundHandle,
			PlayableLink hotspot,
			UriDecrypter urlDecrypter,
			boolean zoomable) {
		super(context, hotspot, urlDecrypter);

		// Find referenced elements
		View rootView = LayoutInflater.from(context).inflate(LayoutIds.generic_player, this, false);
		addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup contentView = (ViewGroup) rootView.findViewById(ViewIds.webview_container);

		// Web view that hosts the player
		webView = (WebView) contentView.findViewById(ViewIds.webview);
		// Only on API 11 to 15, and only for file URIs, the page renders in a software layer;
		// every other case keeps the default layer type.
		if ((VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) && (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN)) {
			Uri uri = hotspot.getUri();
			if ((uri != null) && "file".equals(uri.getScheme())) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		ViewAnimationUtils.configureWebSettings(webView.getSettings());
		webView.setWebViewClient(new WebPageClient(this));
		chromeClient = new VideoChromeClient(contentView, webView);
		chromeClient.releaseCallback = new ReleaseCallback(this);
		webView.setWebChromeClient(chromeClient);
		// Page scripts reach these objects as the globals "ralralio" and "ralralioStorage". Renaming
		// them breaks the pages that call them.
		webView.addJavascriptInterface(new TapBridge(this), "ralralio");
		webView.addJavascriptInterface(new LocalStorage(boundHandle), "ralralioStorage");

		progressBar = (ProgressBar) rootView.findViewById(ViewIds.load_progress);
		progressBar.setVisibility(View.GONE);

		// The close button shows only for non-zoomable links that ask for one. Otherwise it is
		// hidden and a strip one pixel tall is added across the top edge; it draws over rootView
		// because it is added after it.
		if (!zoomable && this.hotspot.hasCloseButton()) {
			View closeButton = rootView.findViewById(ViewIds.button_close);
			closeButton.setOnClickListener(new CloseClickListener(this));
		} else {
			rootView.findViewById(ViewIds.button_close).setVisibility(View.GONE);
			//create a 1-pixel tall view on top.
			View viewTop = new View(context);
			// An alpha of 1 out of 255 leaves the strip almost invisible.
			viewTop.setBackgroundColor(Color.argb(1, 0, 0, 0));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
			addView(viewTop, lp);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void start() {
		if (!loaded) {
			loaded = true;
			progressBar.setVisibility(View.VISIBLE);
			Uri uri = hotspot.getUri();
			// When a decrypter is set, it maps the link URI to the one that is actually loaded.
			if (decrypter != null) {
				uri = decrypter.resolve(uri);
			}
			webView.loadUrl(uri.toString());

			// The size hint is posted to the main thread rather than run inline.
			if (sizeHintListener != null) {
				Ralralio.postOnMainThread(new SizeHintRunnable(this));
			}
		}
		// WebView.onResume exists only from API 11, so older devices skip it; it runs on every
		// start, not just the first.
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void pause() {
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	@Override
	public void release() {
		// The chrome client's video teardown runs only when the layout supplies a
		// VideoEnabledWebView.
		if (webView instanceof VideoEnabledWebView) {
			chromeClient.release();
		}
		// Loading another URL replaces the current page, which stops anything it was playing
		// before the superclass releases.
		webView.loadUrl("file:///stop_playing_what_is_playing");
		super.release();
	}

	//
	// Keep the parents from taking over touch gestures that start on the player.
	//
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On the first touch of each gesture, ancestors are asked not to intercept it; returning
		// false still passes every event on to the children.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			ViewParent vp = getParent();
			vp.requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}

	@Override
	public void setOnSingleTapListener(SingleTapListener listener) {
		tapListener = listener;
	}
}
