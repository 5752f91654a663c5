/*
 * Handles all three buttons of the login dialog by reading the username and password fields and
 * acting on them. A complete pair is sent to StoreApi2.loginAccount, and LoginResultCallback2
 * handles the reply. An incomplete pair is first offered to Ralralio as a secret command before it
 * is treated as a failed login.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;
import android.widget.TextView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.StoreApi2;

final class LoginClickListener implements DialogInterface.OnClickListener {
	final LoginDialogHelper helper;
	final TextView usernameView;
	final TextView passwordView;
	
	LoginClickListener(final LoginDialogHelper helper, final TextView usernameView, final TextView passwordView) {
		this.helper = helper;
		this.usernameView = usernameView;
		this.passwordView = passwordView;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final String username = usernameView.getText().toString();
			final String password = passwordView.getText().toString();
			
			// With an empty field, the username text goes to handleSecretCommand; if that returns
			// false it counts as a failed login, and if it returns true login type 2 opens an
			// empty login dialog while other types report failure.
			if (username.isEmpty() || password.isEmpty()) {
				if (!Ralralio.getInstance().handleSecretCommand(helper.context, username)) {
					helper.showLoginFailedDialog(username, password);
				} else if (helper.loginType == 2) {
					helper.showLoginDialog(null, null);
				} else if (helper.listener != null) {
					helper.listener.onLoginFailure();
				}
			} else {
				// The call is asynchronous; the callback keeps the typed values so that a failure
				// can reopen the dialogs with them.
				StoreApi2.loginAccount(username, password, new LoginResultCallback2(helper, username, password));
			}
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL) {
			if (helper.listener != null) {
				helper.listener.onCreateAccount();
			}
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Cancel is used instead of dismiss so the dialog's LoginCancelListener runs and
			// reports the failure.
			dialog.cancel();
		}
	}
}
