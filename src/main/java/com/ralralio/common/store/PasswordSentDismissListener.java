/*
 * Dismissing the resend error dialog reopens the reset dialog, pre-filled with the username and
 * email that were tried.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class PasswordSentDismissListener implements DialogInterface.OnDismissListener {
	final PasswordResetTask task;
	
	PasswordSentDismissListener(final PasswordResetTask task) {
		this.task = task;
	}
	
	@Override
	public final void onDismiss(final DialogInterface dialog) {
		task.helper.showResetPasswordDialog(task.username, task.email);
	}
}
