/*
 * Hides the soft keyboard when a dialog is dismissed, using the window token of the EditText given
 * at construction.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardHideListener implements DialogInterface.OnDismissListener {
	final Context context;
	final EditText input;
	
	public KeyboardHideListener(final Context context, final EditText input) {
		this.context = context;
		this.input = input;
	}
	
	/**
	 * Flag 0 asks hideSoftInputFromWindow for no extra behaviour.
	 */
	@Override public final void onDismiss(final DialogInterface dialog) {
		((InputMethodManager)this.context.getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.input.getWindowToken(), 0);
	}
}
