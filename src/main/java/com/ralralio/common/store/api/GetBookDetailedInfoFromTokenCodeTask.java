/*
 * Looks up a book's detailed info from a download-link token code, which is passed to the server
 * unchanged.
 */
package com.ralralio.common.store.api;

final class GetBookDetailedInfoFromTokenCodeTask extends RemoteRequest {
	final String tokenCode;

	GetBookDetailedInfoFromTokenCodeTask(RemoteCallback rc, String tokenCode) {
		super(rc);
		this.tokenCode = tokenCode;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getBookDetailedInfoFromTokenCode(tokenCode);
	}
}
