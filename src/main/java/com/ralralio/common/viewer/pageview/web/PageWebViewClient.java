/*
 * Reacts to the web view's load events. A finished page marks the page loaded, resets its cached
 * link state and notifies the load listener, while a load error is logged and reported.
 */
package com.ralralio.common.viewer.pageview.web;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageWebViewClient extends WebViewClient {
    final HtmlPageView owner;

    PageWebViewClient(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        this.owner.pageLoaded = true;
        this.owner.cachedPageLink = null;
        this.owner.pageLinkValid = true;
        if (this.owner.loadTask != null) {
            this.owner.loadTask.onPageReady(this.owner);
        }
        // Justification is applied again because a newly loaded document starts without it.
        if (this.owner.textJustified) {
            this.owner.setTextJustified(true);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("Ralralio", description);
        if (this.owner.loadTask != null) {
            this.owner.loadTask.onPageError(this.owner);
        }
    }
}
