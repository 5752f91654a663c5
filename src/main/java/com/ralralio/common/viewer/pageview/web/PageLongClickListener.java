/*
 * Consumes every long click, so the view's own long-click handling, such as the web view's text
 * selection, never runs.
 */
package com.ralralio.common.viewer.pageview.web;

import android.view.View;

final class PageLongClickListener implements View.OnLongClickListener {
    final HtmlPageView owner;

    PageLongClickListener(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final boolean onLongClick(View v) {
        return true;
    }
}
