/*
 * The OK button of the "password sent" dialog reopens the login dialog with the reset's username
 * and an empty password.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class PasswordSentClickListener implements DialogInterface.OnClickListener {
	final PasswordResetTask task;

	PasswordSentClickListener(final PasswordResetTask task) {
		this.task = task;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		task.helper.showLoginDialog(task.username, null);
	}
}
