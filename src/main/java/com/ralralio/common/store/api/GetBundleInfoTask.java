/*
 * Fetches info for a single bundle id, queued by StoreApi2.getBundleInfo.
 */
package com.ralralio.common.store.api;

final class GetBundleInfoTask extends RemoteRequest {
	final String bundleId;
	
	GetBundleInfoTask(RemoteCallback rc, String bundleId) {
		super(rc);
		this.bundleId = bundleId;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getBundleInfo(bundleId);
	}
}
