/*
 * Fetches info on the given bundles map within the store named by ibstoreId, both passed through
 * unchanged.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class GetBundlesInfoTask extends RemoteRequest {
	final String ibstoreId;
	final Map bundles;
	
	GetBundlesInfoTask(RemoteCallback rc, String ibstoreId, Map bundles) {
		super(rc);
		this.ibstoreId = ibstoreId;
		this.bundles = bundles;
	}

	@Override
	protected final Object invoke(StoreApi api) {
		return api.getBundlesInfo(ibstoreId, bundles);
	}
}
