/*
 * Runs after LibraryTouchListener's hold delay. It closes any popover and shows a dialog with a
 * text field whose OK button hands the entry to TextInputConfirmListener, while cancel just closes
 * it. On any dismissal, KeyboardHideListener receives the field and the context.
 */
package com.ralralio.common.library;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ralralio.common.StringIds;
import com.ralralio.common.utility.KeyboardHideListener;
import com.ralralio.common.utility.TextInputConfirmListener;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class CommandDialogRunnable implements Runnable {
	final LibraryTouchListener touchListener;
	final View view;

	CommandDialogRunnable(final LibraryTouchListener parent, final View v) {
		touchListener = parent;
		view = v;
	}

	@Override
	public final void run() {
		touchListener.fragment.adapter.dismissPopover();
		final Context ctx = view.getContext();
		final EditText input = new EditText(ctx);
		final AlertDialog dialog = new TrackedAlertDialogBuilder(ctx)
				.setTitle(/* Alert */"Acme Command")
				.setMessage(" ")
				.setView(input)
				.setNegativeButton(/* Button */StringIds.cancel, null)
				.setPositiveButton(/* Button */StringIds.ok, new TextInputConfirmListener(input, ctx))
				.create();
		dialog.setOnDismissListener(new KeyboardHideListener(ctx, input));
		dialog.show();
		// Clears the listener's pending reference so a later touch does not try to cancel a
		// runnable that has already run.
		touchListener.pendingRunnable = null;
	}	
}
