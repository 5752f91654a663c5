package com.ralralio.common.viewer.search;

/**
 * The search threads post every callback through Ralralio.getMainHandler(), so implementations run
 * on that handler's thread.
 */
public interface SearchListener2 {
	void onSearchStarted();															// called when a search has begun
	void onResultsFound(float progress, SearchResult[] searchResults);				// called when results are available
	void onSearchFinished();														// called when a search has ended
}
