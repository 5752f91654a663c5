/*
 * Fetches store details; StoreApi2.getStoreDetailedInfo supplies StoreService.getStoreId() as
 * storeId.
 */
package com.ralralio.common.store.api;

final class GetStoreDetailedInfoTask extends RemoteRequest {
	final String storeId;

	GetStoreDetailedInfoTask(RemoteCallback rc, String storeId) {
		super(rc);
		this.storeId = storeId;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getStoreDetailedInfo(storeId);
	}
}
