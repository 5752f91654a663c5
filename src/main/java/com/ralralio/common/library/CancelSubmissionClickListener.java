/*
 * Asks the user, in a yes/no dialog shown in the info adapter's context, to confirm cancelling a
 * form submission. Yes passes control to a DialogClickListener built around this listener, and no
 * only closes the dialog.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.view.View;

import com.ralralio.common.StringIds;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class CancelSubmissionClickListener implements View.OnClickListener {
	final BookInfoAdapter holder;

	CancelSubmissionClickListener(final BookInfoAdapter aHolder) {
		holder = aHolder;
	}

	@Override
	public final void onClick(final View v) {
		final Context ctx = holder.context;
		new TrackedAlertDialogBuilder(ctx)
				.setTitle(/* Alert */StringIds.cancel_submission)
				.setMessage(StringIds.confirm_cancel_form_sending)
				.setPositiveButton(/* Button */StringIds.yes, new DialogClickListener(CancelSubmissionClickListener.this))
				.setNegativeButton(/* Button */StringIds.no, null).create().show();
	}
}
