/*
 * Drives the text-selection action bar of a page. The page's baseUrl holds the current selection
 * text and pageId holds the id of a stored highlight that contains it; SelectionUpdateRunnable
 * keeps both up to date. This callback reads them to choose which menu items show, and clears them
 * when the bar closes.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.viewer.navigation.BookNavigator;

final class SelectionActionCallback implements ActionMode.Callback {
    final HtmlPageView owner;

    SelectionActionCallback(HtmlPageView page) {
        this.owner = page;
    }

    @Override
    public final void onDestroyActionMode(ActionMode cab) {
        // Closing the bar hides both handles, and it also removes the selection inside the page
        // when a web view still exists.
        this.owner.startHandle.setVisibility(View.GONE);
        this.owner.endHandle.setVisibility(View.GONE);
        if (this.owner.webView != null) {
            this.owner.runScript("getSelection().removeAllRanges()");
        }
        this.owner.textSelectionMode = null;
        // Resetting the selection state and asking the viewer for normal mode undoes what the
        // long-press handler set up.
        this.owner.baseUrl = null;
        Intent intent = new Intent("BookViewer.REQUEST_MODE");
        intent.putExtra("mode", BookNavigator.ViewerMode.NORMAL.ordinal());
        LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(intent);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode cab, Menu menu) {
        cab.getMenuInflater().inflate(ScreenIds.book_viewer_text_selection, menu);
        // Returning true lets the action mode be created with the inflated selection menu.
        return true;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode cab, MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.mitem_highlight) {
            // Highlight changes are posted to the main thread as separate tasks that carry this
            // callback and the action mode.
            final SelectionActionCallback cb = this;
            final ActionMode actionMode = cab;
            Ralralio.postOnMainThread(new SortedInsertTask(cb, actionMode));
        } else if (id == ViewIds.mitem_unhighlight) {
            final SelectionActionCallback cb = this;
            final ActionMode actionMode = cab;
            Ralralio.postOnMainThread(new RemoveEntryTask(cb, actionMode));
        } else if (id == ViewIds.mitem_copy) {
            // Copy and both searches first read the selection text from the page script, then act
            // on it in their own callbacks.
            this.owner.callScript("GetSelectionText", new ClipboardCopyAction(this, cab));
        } else if (id == ViewIds.mitem_search) {
            this.owner.callScript("GetSelectionText", new SearchAction(this, cab));
        } else if (id == ViewIds.mitem_google) {
            this.owner.callScript("GetSelectionText", new WebSearchAction(this, cab));
        }
        return false;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode cab, Menu menu) {
        // Every item except removing a highlight needs a non-empty selection text.
        boolean hasSelection = this.owner.baseUrl != null && !this.owner.baseUrl.isEmpty();
        // Outside a stored highlight only the add item shows, and inside one only the remove item
        // shows.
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
