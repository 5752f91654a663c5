/*
 * Receives the result of StoreApi2.resetPassword and shows it. An error shows the message, and
 * dismissing it reopens the reset dialog with the same values through ResetSentDismissListener.
 * Success shows a confirmation whose OK button returns to login through ResetSentClickListener;
 * cancelling it goes through LoginCancelListener with retry on.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class ResetPasswordResultCallback extends RemoteCallback {
	final LoginDialogHelper helper;
	final String username;
	final String email;
	
	ResetPasswordResultCallback(final LoginDialogHelper helper, final String username, final String email) {
		this.helper = helper;
		this.username = username;
		this.email = email;
	}
	
	@Override
	public final void onError(final int errorCode, final String errorMessage) {
		// OK has no click listener; the dismiss listener runs for OK, back and outside touches
		// alike.
		final AlertDialog alertDialog = new TrackedAlertDialogBuilder(helper.context)
		.setMessage(errorMessage)
		.setPositiveButton(StringIds.ok, null)
		.create();

		alertDialog.setOnDismissListener(new ResetSentDismissListener(this));
		alertDialog.show();
	}
	
	@Override
	public final void onResult(final Object result) {
		// The result object is not read; reaching onResult alone counts as success.
		new TrackedAlertDialogBuilder(helper.context)
		.setMessage(StringIds.reset_passwd_email_sent)
		.setPositiveButton(StringIds.ok, new ResetSentClickListener(this))
		.setOnCancelListener(new LoginCancelListener(helper, true, username, null))
		.show();
	}
}
