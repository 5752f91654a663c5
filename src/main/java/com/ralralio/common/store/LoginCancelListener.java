/*
 * Decides what cancelling a login-related dialog leads to: either the login dialog again, or a
 * failure report to the helper's listener.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class LoginCancelListener implements DialogInterface.OnCancelListener {
	final LoginDialogHelper helper;
	/**
	 * False when the login dialog itself is cancelled; true for the failure and reset dialogs,
	 * which may return to login.
	 */
	boolean retryOnCancel;
	String username;
	String password;
	
	LoginCancelListener(final LoginDialogHelper helper, final boolean retryOnCancel, final String username, final String password) {
		this.helper = helper;
		this.retryOnCancel = retryOnCancel;
		this.username = username;
		this.password = password;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Login type 2 brings the login dialog back instead of giving up
		if (retryOnCancel && helper.loginType == 2) {
			helper.showLoginDialog(username, password);
		} else if (helper.listener != null) {
			helper.listener.onLoginFailure();
		}
	}
}
