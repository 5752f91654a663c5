/*
 * Dismissing the reset error dialog reopens the reset dialog with the same username and email.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;

final class ResetSentDismissListener implements DialogInterface.OnDismissListener {
	final ResetPasswordResultCallback owner;
	
	ResetSentDismissListener(final ResetPasswordResultCallback owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onDismiss(final DialogInterface dialog) {
		owner.helper.showResetPasswordDialog(owner.username, owner.email);
	}
}
