/*
 * A web view that never shows the platform's text-selection action mode, which leaves selection
 * menus to the page's own support action mode.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.view.ActionMode;
import android.webkit.WebView;

final class NoActionModeWebView extends WebView {
    final HtmlPageView owner;

    public NoActionModeWebView(HtmlPageView page, Context context) {
        super(context);
        this.owner = page;
    }

    // Returning null suppresses the platform's own text-selection action mode.
    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback) {
        return null;
    }
}
