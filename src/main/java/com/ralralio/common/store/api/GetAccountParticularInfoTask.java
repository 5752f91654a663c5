/*
 * Fetches chosen account fields for a login and password; StoreApi2.loginAccount uses it when the
 * app store id string is empty.
 */
package com.ralralio.common.store.api;

final class GetAccountParticularInfoTask extends RemoteRequest {
	final String login;
	final String password;
	
	GetAccountParticularInfoTask(RemoteCallback rc, String login, String password) {
		super(rc);
		this.login = login;
		this.password = password;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		// Only StoreID is asked for; ValidateLoginCallback saves it with the credentials.
		String[] keys =  new String[]{"StoreID"};
		return api.getAccountParticularInfo(login, password, keys);
	}
}
