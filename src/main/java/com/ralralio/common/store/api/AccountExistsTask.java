/*
 * Asks the server whether a login and password match an account; ValidateYesCallback compares the
 * returned string with "yes".
 */
package com.ralralio.common.store.api;

final class AccountExistsTask extends RemoteRequest {
	final String login;
	final String password;
	
	AccountExistsTask(RemoteCallback rc, String login, String password) {
		super(rc);
		this.login = login;
		this.password = password;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		return api.accountExists(login, password);
	}
}
