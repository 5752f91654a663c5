/*
 * Delivers one batch of results and its progress fraction to a listener when the handler runs it;
 * the search threads build it only with a non-null listener.
 */
package com.ralralio.common.viewer.search;

final class SearchResultsTask implements Runnable {
	SearchListener2 listener;
	float progress;
	SearchResult[] results;

	SearchResultsTask(SearchListener2 listener, float progress, SearchResult[] results) {
		this.listener = listener;
		this.progress = progress;
		this.results = results;
	}

	@Override
	public final void run() {
		this.listener.onResultsFound(this.progress, this.results);
	}
}
