package com.ralralio.common.viewer.search;

import com.ralralio.common.viewer.pageview.PageView;

/**
 * Methods for searching a document.
 */
public interface SearchController {
	/**
	 *  Set the controller's listener, which is notified when search results have been found.
	 */
	void setListener(SearchListener2 listener);
	/**
	 * Search the document for a given string, starting from a percentage of the document.
	 * @param query A string to search for.
	 * @param searchMode Article, Page, or Annotation search
	 * @param searchFlags Search option bits
	 * @param ratio Page to start the search from, as a proportion of total pages.
	 */
	void startSearchFromRatio(String query, int searchMode, int searchFlags, float ratio);
	
	/**
	 * Search the document for a given string.
	 * @param query A string to search for.
	 * @param searchMode Article, Page, or Annotation search
	 * @param searchFlags Search option bits
	 * @param currentPage The page currently being viewed.
	 */
	void startSearch(String query, int searchMode, int searchFlags, int currentPage);
	
	/**
	 * 
	 * @return True if search is currently running.
	 */
	boolean isSearching();
	
	/**
	 * Returns the results that lie on the same page as the given page view.
	 */
	SearchResult[] filterByPage(SearchResult[] searchResults, PageView pageView);
	
	/**
	 * Stop the current search.
	 */
	void cancelSearch();
}
