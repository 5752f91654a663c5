/*
 * Handles the reset dialog's buttons by reading its username and email fields and choosing how the
 * request goes out. Resend mode runs a PasswordResetTask against the configured URL; otherwise
 * StoreApi2.resetPassword is called, with ResetPasswordResultCallback handling the reply. Empty
 * input reopens the same dialog, and cancel returns to login.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;

final class ResetPasswordClickListener implements DialogInterface.OnClickListener {
	final LoginDialogHelper helper;
	
	final View view;
	final boolean resend;
	final String username;
	final String email;
	final String resendUrl;
	
	ResetPasswordClickListener(final LoginDialogHelper helper, final View view, final boolean resend, final String username, final String email, final String resendUrl) {
		this.helper = helper;
		this.view = view;
		this.resend = resend;
		this.username = username;
		this.email = email;
		this.resendUrl = resendUrl;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			final TextView editUsername = (TextView) view.findViewById(ViewIds.edit_username);
			final TextView editEmail = (TextView) view.findViewById(ViewIds.edit_email);
			
			// A hidden username field counts as empty, so in email-only modes the check rests on
			// the email alone.
			final String username = (editUsername.getVisibility() == View.GONE) ? "" : editUsername.getText().toString();
			final String email = editEmail.getText().toString();
			// The request needs at least one value; the reopened dialog gets the values passed to
			// this listener, not what was just typed.
			if (username.isEmpty() && email.isEmpty()) {
				int messageId = resend || helper.emailAsLogin ? StringIds.reset_passwd_email_required : StringIds.reset_passwd_input_required;
				Toast.makeText(helper.context, messageId, Toast.LENGTH_LONG).show();
				helper.showResetPasswordDialog(this.username, this.email);
			} else if (resend) {
				// The task gets the typed email but the username this listener was built with,
				// because its follow-up dialogs reopen with that username.
				Ralralio.executeTask(new PasswordResetTask(helper, email, this.username), new String[]{resendUrl});
			} else {
				StoreApi2.resetPassword(username, email, new ResetPasswordResultCallback(helper, username, email));
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Cancel returns to login with the username this dialog was opened with and no
			// password.
			helper.showLoginDialog(username, null);
		}
	}
}
