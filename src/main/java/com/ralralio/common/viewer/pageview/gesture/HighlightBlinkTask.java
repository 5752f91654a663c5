/*
 * Runnable that blinks one highlight on the container's surface. Each run shows or clears the
 * highlight, then reposts itself on the main thread after 300 ms.
 */
package com.ralralio.common.viewer.pageview.gesture;

import com.ralralio.common.Ralralio;

final class HighlightBlinkTask implements Runnable {
    final PageContainer view;
    int blinkCount;
    int highlightIndex;

    HighlightBlinkTask(PageContainer _v, int _highlight) {
        view = _v;
        highlightIndex = _highlight;
    }

    @Override
    public final void run() {
        if(this.view.surface != null) {
            // Even counts pass the highlight index and odd counts pass -1, which clears it, so
            // counts 0 to 3 give show, clear, show, clear.
            this.view.surface.setSpecialHighlight(this.blinkCount++ % 2 == 0?this.highlightIndex:-1);
        }

        // With a surface present, the fourth run raises the count to 4 and stops reposting, so the
        // blink ends cleared.
        if(this.blinkCount < 4) {
            Ralralio.postOnMainDelayed(this, 300L);
        }

    }
}
