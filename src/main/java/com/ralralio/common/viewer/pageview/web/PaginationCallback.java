/*
 * Sits between EpubPaginator and the caller's PageListener. On each reported change it rebuilds
 * the document's page starts, then passes the event on. It also clears the factory's paginator
 * state.
 */
package com.ralralio.common.viewer.pageview.web;

import com.ralralio.common.document.PageListener;
import com.ralralio.common.document.epub.EpubDocument;

/**
 * Receives pagination progress and updates the page starts of the document
 */
final class PaginationCallback implements PageListener {
    final EpubPageFactory owner;
    
    final PageListener listener;
    
    PaginationCallback(EpubPageFactory callSource, PageListener storeSource) {
        owner = callSource;
        listener = storeSource;
    }
    
    @Override
    public void onChanged() {
        // Rebuild the cumulative page counts of the spine items
        EpubDocument epubFile = owner.document;
        int pageCount = 0;
        boolean complete = true;
        // Rebuilds pageStarts from scratch as running totals marking where each spine item ends.
        // With page counts 3, 5 and 2 this gives [3, 8, 10]. A negative count means the item is
        // not paginated yet: the list stops before it (3 and -1 give [3]) and the result is marked
        // incomplete.
        epubFile.pageStarts.clear();
        
        for (int i = 0; i < epubFile.spineItems.length; ++i) {
            int totalPages = epubFile.spineItems[i].getPageCount();
            if (totalPages < 0) {
                complete = false;
                break;
            }
            
            pageCount += totalPages;
            epubFile.pageStarts.add(pageCount);
        }
        
        if (complete) {
            // Reached only when every spine item has a page count.
            epubFile.getPageTitle(0);
        }
        
        listener.onChanged();
        
        // Once a change has been reported, restartPagination has nothing to resume, and the next
        // startPagination creates a new paginator.
        owner.paginator = null;
        owner.paginationListener = null;
    }
    
    @Override
    public void onRangeChanged(int startPage, int pageCount) {
        listener.onRangeChanged(startPage, pageCount);
    }
}
