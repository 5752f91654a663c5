/*
 * Result callback that closes the selection action mode and opens a web search for the selected
 * text. The search is launched only when the owner's context is a BaseActivity; in any other
 * context nothing happens after the action mode is closed.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralralio.common.utility.BaseActivity;

final class WebSearchAction implements ResultCallback {
    final SelectionActionCallback controller;
    final android.support.v7.view.ActionMode actionMode;
    
    @Override
    public final void onResult(String selectedText) {
        actionMode.finish();

        Context context = controller.owner.getContext();
        if (context instanceof BaseActivity) {
            // appendQueryParameter encodes the text, so spaces and symbols in the selection reach
            // the search as one q parameter.
            Uri.Builder builder = Uri.parse("https://www.google.com/search").buildUpon();
            builder.appendQueryParameter("q", selectedText);
            Intent searchIntent = new Intent(Intent.ACTION_VIEW, builder.build());
            BaseActivity source = (BaseActivity) context;
            // The intent is launched through the activity's chooser, passing null as the second
            // argument.
            source.startActivityWithChooser(searchIntent, null);
        }
    }
    
    WebSearchAction(SelectionActionCallback source, android.support.v7.view.ActionMode matchingMode) {
        controller = source;
        actionMode = matchingMode;
    }
}
