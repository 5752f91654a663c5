/*
 * Delivers a script result to its callback; the bridge posts it to the main thread, so callbacks
 * run there.
 */
package com.ralralio.common.viewer.pageview.web;

final class JsResultRunnable implements Runnable {
    final PageJsBridge bridge;
    final ResultCallback callback;
    final String result;

    JsResultRunnable(PageJsBridge bridge, ResultCallback callback, String result) {
        this.bridge = bridge;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        this.callback.onResult(this.result);
    }
}
