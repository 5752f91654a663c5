package com.ralralio.common.viewer.search;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.pageview.PageView;

import java.io.File;

/**
 * Text search in an HTML book. The book is one page, its index file, so every result lies on it.
 */
public final class HtmlSearchController implements SearchController {
    final File indexFile;
    volatile Thread searchThread;
    SearchListener2 listener;

    public HtmlSearchController(File indexFile) {
        this.indexFile = indexFile;
    }

    @Override
    public final void setListener(SearchListener2 listener) {
        this.listener = listener;
    }

    @Override
    public final void startSearchFromRatio(String query, int mode, int options, float ratio) {
        startSearch(query, mode, options, 0);
    }

    /**
     * The book offers no search modes (its flags set only the search bit), so the mode is 0: its
     * text is all there is to search.
     */
    @Override
    public final void startSearch(String query, int mode, int options, int pageIndex) {
        cancelSearch();
        this.searchThread = new HtmlTextSearchThread(Ralralio.getMainHandler(), this.listener, this.indexFile, query, options);
        this.searchThread.setPriority(Thread.MIN_PRIORITY);
        this.searchThread.start();
    }

    @Override
    public final boolean isSearching() {
        return this.searchThread != null && this.searchThread.isAlive();
    }

    @Override
    public final SearchResult[] filterByPage(SearchResult[] searchResults, PageView pageView) {
        return searchResults;
    }

    @Override
    public final void cancelSearch() {
        if (this.searchThread != null) {
            this.searchThread.interrupt();
        }
        this.searchThread = null;
    }
}
