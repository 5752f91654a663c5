/*
 * Saves user info whose login and email StoreApi2.setUserInfo has prefixed; returns null, having
 * no result.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class SetUserInfoTask extends RemoteRequest {
	final Map userInfo;
	
	SetUserInfoTask(RemoteCallback rc, Map userInfo) {
		super(rc);
		this.userInfo = userInfo;
	}

	@Override
	protected final Object invoke(StoreApi api) {
		api.setUserInfo(userInfo);
		return null;
	}
}
