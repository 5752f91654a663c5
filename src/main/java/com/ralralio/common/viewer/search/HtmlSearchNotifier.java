package com.ralralio.common.viewer.search;

/**
 * Posted to the handler so that onSearchStarted, or onSearchFinished once the search is done, runs
 * on the handler's thread.
 */
final class HtmlSearchNotifier implements Runnable {
    final SearchListener2 listener;
    final boolean finished;

    HtmlSearchNotifier(SearchListener2 listener, boolean finished) {
        this.listener = listener;
        this.finished = finished;
    }

    @Override
    public final void run() {
        if (this.finished) {
            this.listener.onSearchFinished();
        } else {
            this.listener.onSearchStarted();
        }
    }
}
