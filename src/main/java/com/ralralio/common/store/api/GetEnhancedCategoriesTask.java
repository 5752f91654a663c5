/*
 * Fetches the enhanced categories; categoryId is always null, so no category is ever named.
 */
package com.ralralio.common.store.api;

final class GetEnhancedCategoriesTask extends RemoteRequest {
	final String categoryId = null;
	
	GetEnhancedCategoriesTask(RemoteCallback rc) {
		super(rc);
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getEnhancedCategories(categoryId);
	}
}
