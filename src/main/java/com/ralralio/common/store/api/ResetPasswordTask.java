/*
 * Requests a password reset; StoreApi2.resetPassword has already prefixed a non-empty login and
 * email.
 */
package com.ralralio.common.store.api;

final class ResetPasswordTask extends RemoteRequest {
	final String login,email;

	ResetPasswordTask(RemoteCallback rc, String login, String email) {
		super(rc);
		this.login = login;
		this.email = email;
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		api.resetPassword(login,email);
		return null;
	}
}
