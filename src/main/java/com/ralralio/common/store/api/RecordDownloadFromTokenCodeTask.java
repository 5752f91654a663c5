/*
 * Records a download from a book's token code; format is always null, so no format is ever
 * requested.
 */
package com.ralralio.common.store.api;

final class RecordDownloadFromTokenCodeTask extends RemoteRequest {
	final String tokenCode, format=null;
	
	RecordDownloadFromTokenCodeTask(RemoteCallback rc, String tokenCode) {
		super(rc);
		this.tokenCode = tokenCode;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.recordDownloadFromTokenCode(tokenCode,format);
	}
}
