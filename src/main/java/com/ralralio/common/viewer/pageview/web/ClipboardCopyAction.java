/*
 * Result callback for the copy command of a text-selection action mode. It receives the selected
 * text, puts it on the system clipboard reached through the owning view's context, and closes the
 * action mode.
 */
package com.ralralio.common.viewer.pageview.web;

import android.content.Context;
import android.text.ClipboardManager;

/**
 * Copies the selected text as plain text through the text-only ClipboardManager, then calls
 * actionMode.finish().
 */
final class ClipboardCopyAction implements ResultCallback {
    final SelectionActionCallback controller;
    final android.support.v7.view.ActionMode actionMode;
    
    @Override
    public final void onResult(String selectedText) {
        ClipboardManager clipboard =
                (ClipboardManager) controller.owner.getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(selectedText);
        actionMode.finish();
    }
    
    /**
     * The controller is used only to reach its owner's context. The action mode passed here is the
     * one that gets finished.
     */
    ClipboardCopyAction(SelectionActionCallback source, android.support.v7.view.ActionMode matchingMode) {
        controller = source;
        actionMode = matchingMode;
    }
}
