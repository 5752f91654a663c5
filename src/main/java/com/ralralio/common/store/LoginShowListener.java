/*
 * Fills the login dialog's fields once it is shown, from the values passed to showLoginDialog.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;
import android.widget.TextView;

final class LoginShowListener implements DialogInterface.OnShowListener {
	final LoginDialogHelper helper;
	final String username;
	final TextView usernameView;
	final TextView passwordView;
	final String password;
	
	LoginShowListener(final LoginDialogHelper helper, final String username, final TextView usernameView, final TextView passwordView, final String password) {
		this.helper = helper;
		this.username = username;
		this.usernameView = usernameView;
		this.passwordView = passwordView;
		this.password = password;
	}
	
	@Override
	public final void onShow(final DialogInterface dialog) {
		if (username != null) {
			usernameView.setText(username);
		}
		// The fixed password is checked before the passed password. The field is hidden in that
		// case but still filled, because LoginClickListener reads its text.
		if (!helper.fixedPassword.isEmpty()) {
			passwordView.setText(helper.fixedPassword);
		} else if (password != null) {
			passwordView.setText(password);
		}
	}
}
