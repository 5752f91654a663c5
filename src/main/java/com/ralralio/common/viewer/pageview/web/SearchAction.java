/*
 * Result callback that closes the selection action mode and asks the book viewer, through a local
 * broadcast, to switch to search mode with the selected text as the query.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Intent;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.navigation.BookNavigator;

final class SearchAction implements ResultCallback {
    final SelectionActionCallback controller;
    final android.support.v7.view.ActionMode actionMode;
    
    @Override
    public final void onResult(String selectedText) {
        actionMode.finish();
        
        // The mode travels as the ordinal of BookNavigator.ViewerMode.SEARCH, so the receiver must
        // read it back by position in that enum.
        Intent intent = new Intent("BookViewer.REQUEST_MODE");
        intent.putExtra("mode", BookNavigator.ViewerMode.SEARCH.ordinal());
        intent.putExtra("query", selectedText);
        android.support.v4.content.LocalBroadcastManager
                .getInstance(Ralralio.getInstance())
                .sendBroadcast(intent);
    }
    
    SearchAction(SelectionActionCallback source, android.support.v7.view.ActionMode matchingMode) {
        controller = source;
        actionMode = matchingMode;
    }    
}
