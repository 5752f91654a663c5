package com.ralralio.common.store.api;

final class AutoLoginCallback extends RemoteCallback {
	final String login;
	final String password;
	final RemoteCallback rc;
	
	AutoLoginCallback(String login, String password, RemoteCallback rc) {
		this.login = login;
		this.password = password;
		this.rc = rc;
	}
	
	private void loginAfterRegister() {
		StoreApi2.loginAccount(login, password, rc);
	}

	/**
	 * Error 212 still leads to a login with the generated credentials,
	 * other errors are passed on.
	 */
	@Override
	public final void onError(int errorCode, String message) {
		if (errorCode == 212)
			loginAfterRegister();
		else if (rc != null)
			rc.onError(errorCode, message);
	}

	/**
	 * Once registered, log in with the new account.
	 */
	@Override
	public final void onResult(Object result) {
		loginAfterRegister();
	}
}
