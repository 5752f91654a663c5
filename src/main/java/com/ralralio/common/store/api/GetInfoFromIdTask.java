/*
 * Sends an id map to the server and returns the info it resolves to.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class GetInfoFromIdTask extends RemoteRequest {
	final Map infoMap;
	
	GetInfoFromIdTask(RemoteCallback rc, Map infoMap) {
		super(rc);
		this.infoMap = infoMap;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getInfoFromId(infoMap);
	}
}
