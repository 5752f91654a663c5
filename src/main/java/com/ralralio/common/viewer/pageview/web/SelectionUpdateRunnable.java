/*
 * Applies a selection change reported by the page script on the main thread. It moves the two
 * selection handles, stores the selected text and looks for a stored highlight that encloses the
 * selection. The action bar is refreshed only when that changes what the bar must show, and
 * nothing happens when no selection mode is active.
 */
package com.ralralio.common.viewer.pageview.web;

import android.view.View;

import com.ralralio.common.document.epub.HighlightRange;
import com.ralralio.common.document.epub.HighlightSet;

import java.util.Iterator;

final class SelectionUpdateRunnable implements Runnable {
    final PageJsBridge bridge;
    final int startX;
    final int startY;
    final int endX;
    final int endY;
    final String selection;

    SelectionUpdateRunnable(PageJsBridge bridge, int sx, int sy, int ex, int ey, String text) {
        this.bridge = bridge;
        this.startX = sx;
        this.startY = sy;
        this.endX = ex;
        this.endY = ey;
        this.selection = text;
    }

    @Override
    public final void run() {
        if (this.bridge.owner.textSelectionMode != null) {
            // Script coordinates are offset and then scaled by density. For example, startX 100 at
            // density 2 puts the start handle at (100 - 35) * 2 = 130.
            float density = this.bridge.owner.getResources().getDisplayMetrics().density;
            HtmlPageView.setViewPosition(this.bridge.owner.startHandle, Math.round((this.startX - 35) * density), Math.round((this.startY - 1) * density));
            this.bridge.owner.startHandle.setVisibility(View.VISIBLE);
            HtmlPageView.setViewPosition(this.bridge.owner.endHandle, Math.round((this.endX - 11) * density), Math.round(density * (this.endY - 1)));
            this.bridge.owner.endHandle.setVisibility(View.VISIBLE);

            // The earlier states are captured before overwriting so the bar refreshes only on a
            // real change.
            boolean hadSelection = this.bridge.owner.baseUrl != null && !this.bridge.owner.baseUrl.isEmpty();
            this.bridge.owner.baseUrl = this.selection;
            boolean hadPanel = this.bridge.owner.pageId != null;
            boolean hasSelection = this.bridge.owner.baseUrl != null && !this.bridge.owner.baseUrl.isEmpty();

            if (hasSelection) {
                final HtmlPageView owner = this.bridge.owner;
                final HighlightSet hs = owner.segment.state;
                // If the selection cannot be parsed as a range, no highlight matches and pageId
                // becomes null.
                HighlightRange targetRange = hs.parseRange(owner.baseUrl);

                // Find an existing highlight that fully contains the selection
                String newPageId = null;
                if (targetRange != null) {
                    Iterator<String> it = hs.highlights.iterator();
                    while (true) {
                        if (!it.hasNext()) break;
                        String idStr = it.next();
                        HighlightRange curRange = hs.parseRange(idStr);
                        // The stored range's start must not exceed the selection's start, and the
                        // selection's end must not exceed the stored end; the first match in
                        // iteration order is used.
                        if (HighlightSet.compareInts(curRange.startPoints, targetRange.startPoints) <= 0
                            && HighlightSet.compareInts(targetRange.endPoints, curRange.endPoints) <= 0) {
                            newPageId = idStr;
                            break;
                        }
                    }
                }
                owner.pageId = newPageId;
            } else {
                this.bridge.owner.pageId = null;
            }

            // Invalidating re-runs onPrepareActionMode, which swaps the highlight items and
            // enables the text actions.
            if ((this.bridge.owner.pageId != null) != hadPanel || hasSelection != hadSelection) {
                this.bridge.owner.textSelectionMode.invalidate();
            }
        }
    }
}
