/*
 * Carries a listener, a progress value and a batch of results, and hands them to onResultsFound
 * when run, so the call can be posted through a handler.
 */
package com.ralralio.common.viewer.search;

final class ResultsDispatchRunnable implements Runnable {
    SearchListener2 listener;
    float progress;
    SearchResult[] results;

    ResultsDispatchRunnable(SearchListener2 listener, float progress, SearchResult[] results) {
        this.listener = listener;
        this.progress = progress;
        this.results = results;
    }

    @Override
    public final void run() {
        this.listener.onResultsFound(this.progress, this.results);
    }
}
