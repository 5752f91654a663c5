/*
 * The OK button of the reset confirmation reopens the login dialog with the username and an empty
 * password.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class ResetSentClickListener implements DialogInterface.OnClickListener {
	final ResetPasswordResultCallback owner;

	ResetSentClickListener(final ResetPasswordResultCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		owner.helper.showLoginDialog(owner.username, null);
	}
}
