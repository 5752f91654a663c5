package com.ralralio.common.viewer.search;

/**
 * Shows the results popover of the adapter. It is a Runnable so the call can be posted.
 */
public final class SearchPopoverTask implements Runnable {
    final SearchResultAdapter host;

    public SearchPopoverTask(SearchResultAdapter host) {
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.showPopup();
    }
}
