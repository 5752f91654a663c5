/*
 * Fetches the purchase history for restoring purchases; the token argument is always null.
 */
package com.ralralio.common.store.api;

final class GetPurchaseHistoryTask extends RemoteRequest {
	final String authenticationToken = null;
	
	GetPurchaseHistoryTask(RemoteCallback rc) {
		super(rc);
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getPurchaseHistory(authenticationToken);
	}
}
