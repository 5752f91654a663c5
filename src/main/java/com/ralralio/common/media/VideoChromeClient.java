package com.ralralio.common.media;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets web video go fullscreen: the page's video view is laid over the root view group while the
 * target (the web view) is hidden, and the fullscreen listener hears each change. When the page
 * closes its window, the release callback lets the owner release the player.
 */
public class VideoChromeClient extends WebChromeClient {

	final ViewGroup root;
	final View target;
	View customView;
	CustomViewCallback customViewCallback;

	public FullscreenToggleListener fullscreenListener;
	public Releasable releaseCallback;

	public VideoChromeClient(ViewGroup root, View target) {
		this.root = root;
		this.target = target;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		target.setVisibility(View.INVISIBLE);
		if (target instanceof VideoEnabledWebView) {
			((VideoEnabledWebView) target).watchVideoEnd();
		}
		if (fullscreenListener != null) {
			fullscreenListener.onFullscreenToggle(true);
		}
	}

	@Override
	public void onHideCustomView() {
		if (customView != null) {
			root.removeView(customView);
			target.setVisibility(View.VISIBLE);
			customView = null;
			CustomViewCallback callback = customViewCallback;
			customViewCallback = null;
			callback.onCustomViewHidden();
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreenToggle(false);
			}
		}
	}

	@Override
	public void onCloseWindow(WebView window) {
		if (releaseCallback != null) {
			releaseCallback.onRelease();
		}
	}

	/** Leaves fullscreen video; false when none was showing. */
	public boolean exitFullscreen() {
		if (customView == null) {
			return false;
		}
		onHideCustomView();
		return true;
	}

	/** Leaves fullscreen video and forgets the listeners. */
	public void release() {
		exitFullscreen();
		fullscreenListener = null;
		releaseCallback = null;
	}
}
