package com.ralralio.common.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.NonObfuscateable;

/**
 * WebView whose fullscreen HTML5 video leaves fullscreen when it ends: with JavaScript enabled,
 * the page's video elements report their "ended" event through the "_VideoEnabledWebView" bridge
 * to the VideoChromeClient.
 */
public class VideoEnabledWebView extends WebView {

	VideoChromeClient chromeClient;

	public VideoEnabledWebView(Context context) {
		super(context);
		addBridge();
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addBridge();
	}

	@SuppressLint("AddJavascriptInterface")
	private void addBridge() {
		addJavascriptInterface(new VideoEndBridge(), "_VideoEnabledWebView");
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		chromeClient = (client instanceof VideoChromeClient) ? (VideoChromeClient) client : null;
		super.setWebChromeClient(client);
	}

	/** Asks every video of the page to report its end. */
	void watchVideoEnd() {
		loadUrl("javascript:(function(){var v=document.getElementsByTagName('video');"
				+ "for(var i=0;i<v.length;i++){if(!v[i]._endWatched){v[i]._endWatched=true;"
				+ "v[i].addEventListener('ended',function(){_VideoEnabledWebView.notifyVideoEnd();});}}})()");
	}

	final class VideoEndBridge implements NonObfuscateable, Runnable {
		@JavascriptInterface
		public void notifyVideoEnd() {
			Ralralio.postOnMainThread(this);
		}

		@Override
		public void run() {
			if (chromeClient != null) {
				chromeClient.exitFullscreen();
			}
		}
	}
}
