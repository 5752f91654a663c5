package com.ralralio.common.store.api;

import java.util.Map;

final class ValidateLoginCallback extends RemoteCallback {
	final String login, password;
	final RemoteCallback rc;
	
	ValidateLoginCallback(String login, String password, RemoteCallback rc) {
		this.login = login;
		this.password = password;
		this.rc = rc;
	}
	
	/**
	 * If yes, set the login as the session pair
	 * and set the storeID.
	 * Call the end callback with a Boolean.TRUE if yes
	 * or Boolean.FALSE if not.
	 */
	@Override
	public final void onResult(Object result) {
		Map accountMap = (Map) result;
		String status = (String) accountMap.get("isValidLogin");
		if ("yes".equals(status)) {
			StoreService.saveCredentials(login, password, (String) accountMap.get("StoreID"));
			if (rc != null)
				rc.onResult(Boolean.TRUE);
		}
		else {
			if (rc != null)
				rc.onResult(Boolean.FALSE);
		}
	}
}
