/*
 * Handles the OK button of the command dialog, passing the typed text, trimmed of surrounding
 * whitespace, to Ralralio.handleSecretCommand together with the activity.
 */
package com.ralralio.common;

import android.content.DialogInterface;
import android.widget.EditText;

final class CommandDialogListener implements DialogInterface.OnClickListener {

	final InfoActivity activity;
	final EditText input;


	CommandDialogListener(InfoActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}


	@Override
    public final void onClick(DialogInterface dialog, int whichButton) {
		Ralralio.getInstance().handleSecretCommand(activity, input.getText().toString().trim());
	}
}
