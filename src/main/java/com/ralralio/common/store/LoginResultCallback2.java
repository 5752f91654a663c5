/*
 * Receives the result of StoreApi2.loginAccount and moves the login flow on. A network or server
 * error shows a toast and then, for login type 2, reopens the login dialog with the typed values;
 * other types report failure. A false result shows the invalid-login dialog instead.
 */
package com.ralralio.common.store;

import android.widget.Toast;

import com.ralralio.common.store.api.RemoteCallback;

final class LoginResultCallback2 extends RemoteCallback {
	final LoginDialogHelper helper;
	final String username;
	final String password;
	
	LoginResultCallback2(final LoginDialogHelper helper, final String username, final String password) {
		this.helper = helper;
		this.username = username;
		this.password = password;
	}

	@Override
	public final void onError(final int errorCode, final String errorMessage) {
		Toast.makeText(helper.context, errorMessage, Toast.LENGTH_LONG).show();

		// Other login types report failure, and only when a listener is set.
		if (helper.loginType == 2) {
			helper.showLoginDialog(username, password);
		} else if (helper.listener != null) {
			helper.listener.onLoginFailure();
		}
	}

	@Override
	public final void onResult(final Object result) {
		// The result is treated as a Boolean: true means the credentials were accepted.
		if ((Boolean) result) {
			if (helper.listener != null) {
				helper.listener.onLoginSuccess();
			}
		} else {
			helper.showLoginFailedDialog(username, password);
		}
	}
}
