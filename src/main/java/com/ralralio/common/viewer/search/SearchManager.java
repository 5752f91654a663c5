/*
 * Starts, tracks and cancels one background search at a time for a document, choosing the thread
 * type from the search mode. Each start interrupts the previous thread without waiting for it,
 * builds a new one with the main handler and the current listener, and runs it at minimum
 * priority. searchThread is volatile, so isSearching and cancelSearch called from another thread
 * see the latest thread. Modes other than 1, 2 and 4 start nothing and leave any running search
 * alone.
 */
package com.ralralio.common.viewer.search;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.ibk.IBKDocument;
import com.ralralio.common.viewer.pageview.PageView;

import java.util.ArrayList;
import java.util.List;

public final class SearchManager implements SearchController {
	IBKDocument document;
	/**
	 * Each thread captures this at construction, so setListener affects only searches started
	 * afterwards.
	 */
	SearchListener2 listener;
	volatile Thread searchThread;
	
	public SearchManager(IBKDocument document) {
		this.document = document;
		// The search index is prepared once, here, when the document reports this flag value.
		if (this.document.hasFlag(524290))
			this.document.initSearchIndex();
	}
	
	@Override
	public final void setListener(SearchListener2 listener) {
		this.listener = listener;
	}
	
	@Override
	public final void startSearchFromRatio(String query, int searchMode, int searchFlags, float ratio) {
		if (searchMode == 1) {																					// text search
			// interrupt only sets the flag; the old thread may still post one page's results
			// before it next checks isInterrupted.
			if (searchThread != null)
				searchThread.interrupt();
			
			TextSearchThread textSearchThread = new TextSearchThread(Ralralio.getMainHandler(), listener, document, query, searchFlags);
			// The start page is the rounded share of the page count, e.g. ratio 0.25 of 200 pages
			// starts at 50. Any nonzero start skips the start callback, and ratio 1.0 scans no
			// pages and only reports finished.
			textSearchThread.resumePage = Math.round(textSearchThread.document.getPageCount() * ratio);
			
			searchThread = textSearchThread;
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
		else if (searchMode == 2) {																				// article search
			if (searchThread != null)
				searchThread.interrupt();
			
			// Article search ignores ratio and passes page 0 as the current page, so hits in the
			// section containing page 0 are listed first.
			searchThread = new ArticleSearchThread(Ralralio.getMainHandler(), listener, document, query, 0);
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
		else if (searchMode == 4) {																				// annotation search
			if (searchThread != null)
				searchThread.interrupt();
			
			AnnotationSearchThread2 annotationSearchThread = new AnnotationSearchThread2(Ralralio.getMainHandler(), listener, document, query, searchFlags);

			// Same rounding as text search; e.g. ratio 0.5 of 7 pages gives 3.5, which rounds to
			// 4.
			annotationSearchThread.resumePage = Math.round(annotationSearchThread.document.getPageCount() * ratio);
			
			searchThread = annotationSearchThread;
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
	}
	
	@Override
	public final void startSearch(String query, int searchMode, int searchFlags, int currentPage) {
		if (searchMode == 1) {																					// start a text search
			// stop old thread
			if (searchThread != null)
				searchThread.interrupt();
			// start thread
			searchThread = new TextSearchThread(Ralralio.getMainHandler(), listener, document, query, searchFlags);
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
		else if (searchMode == 2) {																				// search for an article
			// stop old thread
			if (searchThread != null)
				searchThread.interrupt();
			// start thread
			searchThread = new ArticleSearchThread(Ralralio.getMainHandler(), listener, document, query, currentPage);
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
		else if (searchMode == 4) {																				// search for an annotation
			// stop old thread
			if (searchThread != null)
				searchThread.interrupt();
			// start thread
			searchThread = new AnnotationSearchThread2(Ralralio.getMainHandler(), listener, document, query, searchFlags);
			searchThread.setPriority(Thread.MIN_PRIORITY);
			searchThread.start();
		}
	}
	
	@Override
	public final boolean isSearching() {
		// A thread that has finished and a cancelled search (field set to null) both read as not
		// searching.
		return this.searchThread != null && this.searchThread.isAlive();
	}
	
	@Override
	public final SearchResult[] filterByPage(SearchResult[] results, PageView pageView) {
		List<SearchResult> filteredResults = new ArrayList<SearchResult>();
		// A result passes when its link resolves to the same page index as the view's link.
		int pageIndex = document.indexOfLink(pageView.getPageLink());
		for (SearchResult searchResult : results) {
			if (document.indexOfLink(searchResult.link) == pageIndex)
				filteredResults.add(searchResult);
		}
		return filteredResults.toArray(new SearchResult[filteredResults.size()]);
	}
	
	@Override
	public final void cancelSearch() {
		if (searchThread != null)
			searchThread.interrupt();
		// Clearing the field makes isSearching false at once, even while the interrupted thread is
		// still winding down.
		searchThread = null;
	}
}
