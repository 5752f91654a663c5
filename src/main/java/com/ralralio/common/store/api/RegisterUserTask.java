/*
 * Registers a user from a map already prefixed by StoreApi2.registerUser; returns null, since
 * registration yields no value.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class RegisterUserTask extends RemoteRequest {
	final Map userInfo;
	
	RegisterUserTask(RemoteCallback rc, Map userInfo) {
		super(rc);
		this.userInfo = userInfo;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		api.registerUser(userInfo);
		return null;
	}
}
