/*
 * Fetches the home page for the given store id, queued by StoreApi2.getHomePage.
 */
package com.ralralio.common.store.api;

final class GetHomePageTask extends RemoteRequest {
	final String ibstoreid;

	GetHomePageTask(RemoteCallback rc, String ibstoreid) {
		super(rc);
		this.ibstoreid = ibstoreid;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getHomePage(ibstoreid);
	}
}
