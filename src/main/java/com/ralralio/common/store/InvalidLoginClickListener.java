/*
 * Handles the buttons of the invalid-login dialog, keeping the entered username and password so
 * the next dialog opens with them filled in.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class InvalidLoginClickListener implements DialogInterface.OnClickListener {
	final LoginDialogHelper helper;
	final String username;
	final String password;
	
	InvalidLoginClickListener(final LoginDialogHelper helper, final String username, final String password) {
		this.helper = helper;
		this.username = username;
		this.password = password;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Positive opens the reset dialog with the username but no email; negative, labelled
		// retry, reopens the login dialog with both values.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			helper.showResetPasswordDialog(username, null);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			helper.showLoginDialog(username, password);
		}
	}
}
