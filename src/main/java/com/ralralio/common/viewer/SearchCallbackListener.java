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
		// Page 0 clears highlights on all pages. Other page numbers highlight each page with its
		// filtered results, or with none when no filter is set.
		if (pageNum == 0)
			for (final PageView view: this.viewer.navigator.getDocument())
				view.clearSearchHighlights();
		else if (this.viewer.searchController != null)
			for (final PageView view: this.viewer.navigator.getDocument())
				view.highlightSearchResults(this.viewer.searchController.resultFilter != null
						? this.viewer.searchController.resultFilter.filterForPage(results, view)
						: new SearchResult[0]);
	}

	@Override public final void onSearchError(final String query) {
		// The stat event is sent only when a stat service, a session and a non-empty query all
		// exist; otherwise the error is dropped.
		if (this.viewer.statHelper == null) return;
		final StatConnection stat = this.viewer.statHelper;
		if (stat.service == null) return;
		final StatService service = stat.service;
		if (service.session == null || query.isEmpty()) return;
		final SoapEnvelope envelope = new SoapEnvelope(service.namespace);
		envelope.m_message = "sendStatEvent";
		envelope.addProperty("eventid", 10);
		envelope.addProperty("clientid", service.session.clientId);
		envelope.addProperty("groupid", service.session.groupId);
		envelope.addProperty("pubid", service.session.pubId);
		envelope.addProperty("keyword", query);
		// The envelope is queued rather than sent here.
		service.requestQueue.enqueue(envelope);
	}
}
