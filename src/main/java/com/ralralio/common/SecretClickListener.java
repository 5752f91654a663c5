package com.ralralio.common;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.ralralio.common.utility.TrackedAlertDialogBuilder;

// Click handler that detects special magic commands invoked by user
// It's activated by clicking 3 times in a row
final class SecretClickListener implements View.OnClickListener {

	final InfoActivity activity;

	int clickCount;
	long lastClickTime;


	SecretClickListener(InfoActivity activity) {
		this.activity = activity;
		this.clickCount = 0;
		this.lastClickTime = 0;
	}


	@Override
    public final void onClick(View view) {
		// Detect 3 fast clicks in a row in order to enter secret command
		long now = SystemClock.uptimeMillis();
		// Clicks under 1000 ms apart extend the run. A slower click restarts counting at 1.
		if (now - lastClickTime < 1000) {
			++clickCount;
		}
		else {
			clickCount = 1;
		}
		lastClickTime = now;
		if (clickCount >= 3) {
			InfoActivity info = activity; // shorter code line
			final EditText input = new EditText(info);
			new TrackedAlertDialogBuilder(info)
				.setMessage("Command:")
				.setView(input)
				.setPositiveButton(StringIds.ok, new CommandDialogListener(info, input))
				.setNegativeButton(StringIds.cancel, null)
				.show();
			// Reset after the dialog is shown, so a fourth quick click starts a new run of three.
			clickCount = 0;
		}
    }
}
