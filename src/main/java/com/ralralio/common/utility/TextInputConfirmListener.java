/*
 * Handles the confirm click of a text-input dialog: the typed text, trimmed, is passed as a secret
 * command to the app-wide Ralralio instance.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralralio.common.Ralralio;

public final class TextInputConfirmListener implements DialogInterface.OnClickListener {
	final EditText input;
	final Context context;
	
	public TextInputConfirmListener(final EditText input, final Context context) {
		this.input = input;
		this.context = context;
	}

	@Override public final void onClick(final DialogInterface dialog, final int which) {
		final String pin = this.input.getText().toString().trim();
		// Blank or whitespace-only input is ignored, so no command is sent.
		if (pin.isEmpty()) return;
		Ralralio.getInstance().handleSecretCommand(this.context, pin);
	}
}
