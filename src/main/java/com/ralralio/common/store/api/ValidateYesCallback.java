package com.ralralio.common.store.api;

final class ValidateYesCallback extends RemoteCallback {
	final String login, password;
	final RemoteCallback rc;
	
	ValidateYesCallback(String login, String password, RemoteCallback rc) {
		this.login = login;
		this.password = password;
		this.rc = rc;
	}
	
	/**
	 * If account exists, set it as the session pair and call
	 * the end callback with a Boolean.TRUE. If not, call the
	 * end callback with a Boolean.FALSE.
	 */
	@Override
	public final void onResult(Object result) {
		String accountExists = (String) result;
		if (accountExists.equals("yes")) {
			StoreService.saveCredentials(login, password, null);
			if (rc != null)
				rc.onResult(Boolean.TRUE);
		}
		else if (rc != null)
			rc.onResult(Boolean.FALSE);
	}
}
