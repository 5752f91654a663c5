/*
 * Fills the reset dialog's username and email fields once it is shown, leaving a field as it is
 * when its value is null.
 */
package com.ralralio.common.store;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.ralralio.common.ViewIds;

final class ResetPasswordShowListener implements DialogInterface.OnShowListener {
	final LoginDialogHelper helper;
	
	final String username;
	final View view;
	final String email;
	
	ResetPasswordShowListener(final LoginDialogHelper helper, final String username, final View view, final String email) {
		this.helper = helper;
		this.username = username;
		this.view = view;
		this.email = email;
	}
	
	@Override
	public final void onShow(final DialogInterface dialog) {
		// The username field may be hidden, but its text is still set.
		if (username != null) {
			((TextView) view.findViewById(ViewIds.edit_username)).setText(username);
		}
		if (email != null) {
			((TextView) view.findViewById(ViewIds.edit_email)).setText(email);
		}
	}
}
