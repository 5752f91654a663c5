/*
 * A web view that calls its own scroll-changed hook with all-zero positions at the start of every
 * touch, before normal touch handling.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class TouchWebView extends WebView {
    final HtmlPageView owner;

    public TouchWebView(HtmlPageView page, Context context) {
        super(context);
        this.owner = page;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onScrollChanged(0, 0, 0, 0);
        }
        return super.onTouchEvent(event);
    }
}
