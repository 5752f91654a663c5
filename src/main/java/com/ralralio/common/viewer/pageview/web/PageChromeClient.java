/*
 * Sends script alerts to the error log. Returning false leaves the web view to apply its default
 * alert handling afterwards.
 */
package com.ralralio.common.viewer.pageview.web;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class PageChromeClient extends WebChromeClient {
    final HtmlPageView owner;

    PageChromeClient(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.e("Ralralio", "JavaScript Alert: " + message);
        return false;
    }
}
