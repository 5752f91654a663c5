/*
 * Deferred retry for a page whose chapter was not yet known when loadSegment ran. It is posted to
 * the main thread and looks the page up again by its book index before calling loadSegment.
 */
package com.ralralio.common.viewer.pageview.web;

import android.util.Pair;

import com.ralralio.common.document.epub.ChapterPages;

final class PageLoadRetry implements Runnable {
    EpubPageFactory owner;
    HtmlPageView view;
    
    PageLoadRetry(EpubPageFactory target, HtmlPageView targetView) {
        owner = target;
        view = targetView;
    }
    
    @Override
    public void run() {
        // Locate the page again and retry loading it
        int targetIndex = view.getIndexInBook();
        // The lookup is repeated when the task runs instead of reusing the earlier result; if the
        // chapter is still missing, loadSegment posts another retry.
        Pair<ChapterPages, Integer> location = owner.document.locatePage(targetIndex);
        owner.loadSegment(view, location.first, location.second);
    }
}
