/*
 * Fetches the downloadable items; the authentication token argument is always null.
 */
package com.ralralio.common.store.api;

final class GetPendingDownloadsTask extends RemoteRequest {
	final String authenticationToken = null;
	
	GetPendingDownloadsTask(RemoteCallback rc) {
		super(rc);
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getPendingDownloads(authenticationToken);
	}
}
