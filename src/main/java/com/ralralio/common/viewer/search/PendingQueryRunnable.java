/*
 * Reports the stored query to the host's listener as a search error, when a listener is set, and
 * always clears the host's pending search.
 */
package com.ralralio.common.viewer.search;

final class PendingQueryRunnable implements Runnable {
    final SearchResultAdapter host;
    final String query;

    PendingQueryRunnable(SearchResultAdapter host, String pendingSearch) {
        this.host = host;
        this.query = pendingSearch;
    }

    @Override
    public final void run() {
        if (this.host.listener != null) {
            this.host.listener.onSearchError(this.query);
        }
        this.host.pendingSearch = null;
    }
}
