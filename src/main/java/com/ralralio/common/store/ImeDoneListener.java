/*
 * Lets the keyboard's Done action on the password field submit the login dialog, as though the
 * user had pressed its positive button.
 */
package com.ralralio.common.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

final class ImeDoneListener implements TextView.OnEditorActionListener {
	final AlertDialog dialog;
	final LoginDialogHelper helper;
	
	ImeDoneListener(final LoginDialogHelper helper, final AlertDialog dialog) {
		this.helper = helper;
		this.dialog = dialog;
	}
	
	@Override
	public final boolean onEditorAction(final TextView v, final int keyCode, final KeyEvent event) {
		// A click is simulated on the positive button, so the same LoginClickListener path
		// validates and sends the login.
		if (keyCode == EditorInfo.IME_ACTION_DONE) {
			final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (okButton != null) {
				okButton.performClick();
			}
		}
		// Returning false leaves the event unconsumed, so the editor's default Done handling still
		// runs.
		return false;
	}
}
