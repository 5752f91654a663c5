/*
 * Queries books matching a criteria map, which StoreApi2.getBooksWithCriteria passes through
 * unchanged.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class GetBooksWithCriteriaTask extends RemoteRequest {
	final Map criteria;
	/**
	 * Always null, so every query is sent without a sort key.
	 */
	final String sortBy = null;
	
	GetBooksWithCriteriaTask(RemoteCallback rc, Map criteria) {
		super(rc);
		this.criteria = criteria;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getBooksWithCriteria(criteria, sortBy);
	}
}
