/*
 * Callbacks for a search starting, finding results and failing on a query.
 */
package com.ralralio.common.viewer.search;

public interface SearchListener {
    void onResultsFound(int result, SearchResult[] searchResults);

    void onSearchError(String query);

    void onSearchStart();
}
