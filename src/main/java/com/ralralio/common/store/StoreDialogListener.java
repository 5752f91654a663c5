/*
 * Callbacks through which the login dialogs report success, failure or a request to create an
 * account.
 */
package com.ralralio.common.store;

public interface StoreDialogListener {
	void onLoginSuccess();
	void onLoginFailure();
	void onCreateAccount();
}
