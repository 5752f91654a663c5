/*
 * Fetches one book's detailed info by item id; the constructor's ibstoreId parameter is kept as
 * itemID.
 */
package com.ralralio.common.store.api;

final class GetBookDetailedInfoTask extends RemoteRequest {
	final String itemID;

	GetBookDetailedInfoTask(RemoteCallback rc, String ibstoreId) {
		super(rc);
		this.itemID = ibstoreId;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getBookDetailedInfo(itemID);
	}
}
