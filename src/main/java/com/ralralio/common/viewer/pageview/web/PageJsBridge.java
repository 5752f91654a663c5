/*
 * Receives calls from the page's scripts and forwards them to the page view. Script calls arrive
 * off the main thread, so each call that affects the UI is posted to the main thread as a
 * runnable.
 */
package com.ralralio.common.viewer.pageview.web;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.NonObfuscateable;

final class PageJsBridge implements NonObfuscateable {
    final HtmlPageView owner;

    PageJsBridge(HtmlPageView page) {
        this.owner = page;
    }

    @JavascriptInterface
    public final void onSelectionChanged(String text, int sx, int sy, int ex, int ey) {
        Ralralio.postOnMainThread(new SelectionUpdateRunnable(this, sx, sy, ex, ey, text));
    }

    @JavascriptInterface
    public final void performLink(String href) {
        Ralralio.postOnMainThread(new EpubLinkRunnable(this, href));
    }

    @JavascriptInterface
    public final void setResult(String callbackId, String result) {
        // A result is delivered at most once, because its id is removed before posting; unknown or
        // already used ids are ignored.
        ResultCallback cb = (ResultCallback) this.owner.scriptCallbacks.get(callbackId);
        if (cb != null) {
            this.owner.scriptCallbacks.remove(callbackId);
            Ralralio.postOnMainThread(new JsResultRunnable(this, cb, result));
        }
    }

    @JavascriptInterface
    public final void writeLog(String message) {
        Log.e("Ralralio", "JavaScript: " + message);
    }
}
