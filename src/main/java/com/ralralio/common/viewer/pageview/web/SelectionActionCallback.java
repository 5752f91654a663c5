package com.ralralio.common.viewer.pageview.web;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.viewer.navigation.BookNavigator;

/**
 * Callbacks of the text-selection action mode: they build and refresh the menu, run the chosen
 * item and tear the selection down.
 */
final class SelectionActionCallback implements android.support.v7.c.b {
    final HtmlPageView owner;

    SelectionActionCallback(HtmlPageView page) {
        this.owner = page;
    }

    /**
     * Runs when the mode ends. Clearing textSelectionMode stops SelectionUpdateRunnable from
     * moving the handles, and the viewer is asked for NORMAL mode again.
     */
    @Override
    public final void a(android.support.v7.c.a cab) {
        this.owner.startHandle.setVisibility(View.GONE);
        this.owner.endHandle.setVisibility(View.GONE);
        // The script is run only while the WebView still exists.
        if (this.owner.webView != null) {
            this.owner.runScript("getSelection().removeAllRanges()");
        }
        this.owner.textSelectionMode = null;
        this.owner.baseUrl = null;
        Intent intent = new Intent("BookViewer.REQUEST_MODE");
        intent.putExtra("mode", BookNavigator.ViewerMode.NORMAL.ordinal());
        android.support.v4.content.l.a(Ralralio.getInstance()).a(intent);
    }

    /**
     * Returning true lets the mode start with this menu.
     */
    @Override
    public final boolean a(android.support.v7.c.a cab, Menu menu) {
        cab.a().inflate(ScreenIds.book_viewer_text_selection, menu);
        return true;
    }

    @Override
    public final boolean a(android.support.v7.c.a cab, MenuItem item) {
        int id = item.getItemId();
        // Copy, search and web search first fetch the selection text from script. Their actions
        // receive it later through a callback.
        if (id == ViewIds.mitem_highlight) {
            final SelectionActionCallback cb = this;
            final android.support.v7.c.a actionMode = cab;
            Ralralio.postOnMainThread(new SortedInsertTask(cb, actionMode));
        } else if (id == ViewIds.mitem_unhighlight) {
            final SelectionActionCallback cb = this;
            final android.support.v7.c.a actionMode = cab;
            Ralralio.postOnMainThread(new RemoveEntryTask(cb, actionMode));
        } else if (id == ViewIds.mitem_copy) {
            this.owner.callScript("GetSelectionText", new ClipboardCopyAction(this, cab));
        } else if (id == ViewIds.mitem_search) {
            this.owner.callScript("GetSelectionText", new SearchAction(this, cab));
        } else if (id == ViewIds.mitem_google) {
            this.owner.callScript("GetSelectionText", new WebSearchAction(this, cab));
        }
        return false;
    }

    /**
     * Unhighlight shows only when the selection lies inside an existing highlight, which is when
     * pageId is set. Highlight, copy and both searches also need non-empty selection text.
     */
    @Override
    public final boolean b(android.support.v7.c.a cab, Menu menu) {
        boolean hasSelection = this.owner.baseUrl != null && !this.owner.baseUrl.isEmpty();
        if (this.owner.pageId == null) {
            menu.findItem(ViewIds.mitem_unhighlight).setVisible(false);
            menu.findItem(ViewIds.mitem_highlight).setVisible(true);
            menu.findItem(ViewIds.mitem_highlight).setEnabled(hasSelection);
        } else {
            menu.findItem(ViewIds.mitem_unhighlight).setVisible(true);
            menu.findItem(ViewIds.mitem_highlight).setVisible(false);
        }
        menu.findItem(ViewIds.mitem_copy).setEnabled(hasSelection);
        menu.findItem(ViewIds.mitem_search).setEnabled(hasSelection);
        menu.findItem(ViewIds.mitem_google).setEnabled(hasSelection);
        return true;
    }
}
