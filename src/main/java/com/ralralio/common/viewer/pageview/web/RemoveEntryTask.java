/*
 * Action-mode task that deletes the highlight stored under the owner's pageId from its chapter's
 * highlight set, tells the set's listener, and redraws the highlights.
 */
package com.ralralio.common.viewer.pageview.web;

import com.ralralio.common.document.epub.HighlightSet;

final class RemoveEntryTask implements Runnable {
    final SelectionActionCallback controller;
    final android.support.v7.view.ActionMode actionMode;
    
    @Override
    public final void run() {
        // Remove the selected highlight range
        
        if (controller.owner.pageId != null) {
            HighlightSet relevantSet = controller.owner.segment.state;
            String matchPath = controller.owner.pageId;
            
            // Removal is by exact string match; if no entry equals it, the list stays the same but
            // the listener is still notified and the highlights redrawn.
            relevantSet.highlights.remove(matchPath);
            
            if (relevantSet.listener != null) {
                String[] listData = new String[relevantSet.highlights.size()];
                relevantSet.highlights.toArray(listData);
                relevantSet.listener.onHighlightsChanged(listData);
            }

            controller.owner.applyHighlights();
        }

        // The action mode is finished whether or not anything was removed.
        actionMode.finish();
    }
    
    RemoveEntryTask(SelectionActionCallback source, android.support.v7.view.ActionMode matchingMode) {
        controller = source;
        actionMode = matchingMode;
    }
}
