/*
 * Asks the server for its identity; the task takes no arguments.
 */
package com.ralralio.common.store.api;

final class GetServerIdentityTask extends RemoteRequest {
	GetServerIdentityTask(RemoteCallback rc) {
		super(rc);
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.getServerIdentity();
	}
}
