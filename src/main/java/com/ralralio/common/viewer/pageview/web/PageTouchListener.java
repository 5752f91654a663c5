/*
 * Consumes move events so the web view does not scroll or drag by itself; all other touch actions
 * pass through to it.
 */
package com.ralralio.common.viewer.pageview.web;

import android.view.MotionEvent;
import android.view.View;

final class PageTouchListener implements View.OnTouchListener {
    final HtmlPageView owner;

    PageTouchListener(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
