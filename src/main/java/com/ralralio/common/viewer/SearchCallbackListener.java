/*
 * Applies search events to the viewer: results update highlights on the pages adjacent to the
 * current one, and a search error is reported as a statistics event through the stat service's
 * SOAP sender.
 */
package com.ralralio.common.viewer;

import com.ralralio.common.stat.StatConnection;
import com.ralralio.common.stat.StatService;
import com.ralralio.common.utility.SoapEnvelope;
import com.ralralio.common.viewer.pageview.PageView;
import com.ralralio.common.viewer.search.SearchListener;
import com.ralralio.common.viewer.search.SearchResult;

final class SearchCallbackListener implements
		SearchListener {
	final BookViewer viewer;

	SearchCallbackListener(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void onSearchStart() {
		this.viewer.endSearch();
	}

	@Override public final void onResultsFound(final int pageNum,
			final SearchResult[] results) {
		// Page number 0 clears highlights; for other pages each view receives only the results the
		// searcher filters for it, or an empty array without a searcher, and nothing happens
		// without a search panel.
		if (pageNum == 0)
			for (final PageView view: this.viewer.pageNavigation.getAdjacentPages())
				view.clearSearchHighlights();
		else if (this.viewer.searchPanel != null)
			for (final PageView view: this.viewer.pageNavigation.getAdjacentPages())
				view.highlightSearchResults(this.viewer.searchPanel.searcher != null
						? this.viewer.searchPanel.searcher.filterByPage(results, view)
						: new SearchResult[0]);
	}

	@Override public final void onSearchError(final String query) {
		if (this.viewer.statConnection == null) return;
		final StatConnection stat = this.viewer.statConnection;
		if (stat.service == null) return;
		final StatService service = stat.service;
		// Reporting stops quietly when there is no stat connection, service or publication key, or
		// when the query is empty.
		if (service.publicationKey == null || query.isEmpty()) return;
		final SoapEnvelope envelope = new SoapEnvelope(service.params);
		envelope.m_message = "sendStatEvent";
		envelope.putContent("eventid", 10);
		envelope.putContent("clientid", service.publicationKey.bundleId);
		envelope.putContent("groupid", service.publicationKey.title);
		envelope.putContent("pubid", service.publicationKey.author);
		envelope.putContent("keyword", query);
		service.sender.enqueue(envelope);

	}
}
