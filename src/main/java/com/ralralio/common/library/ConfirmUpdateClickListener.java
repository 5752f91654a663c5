/*
 * Starts a book update from the popover. It dismisses the popover first, then looks at the first
 * update record. When that record is not partial, a yes/no dialog asks whether to archive the
 * document first and sends both answers to ConfirmUpdateListener. When it is partial,
 * LibraryUpdater.requestBookUpdate is called at once with false.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.ralralio.common.StringIds;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class ConfirmUpdateClickListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;
	final Context context;
	final BookItemFull book;
	final BookUpdateRecord[] jobs;

	ConfirmUpdateClickListener(final LibraryCursorAdapter aOwner, final Context ctx, final BookItemFull b,
			final BookUpdateRecord[] j) {
		owner = aOwner;
		context = ctx;
		book = b;
		jobs = j;
	}

	@Override
	public final void onClick(final View v) {
		owner.popover.dismiss();;

        final Context ctx = context;
        final BookItemFull b = book;

        // jobs must hold at least one record, and only the first is consulted.
        final boolean isUpdate = !jobs[0].partial;
        final boolean canArchive = isUpdate;
		if (canArchive) {
			final DialogInterface.OnClickListener archListener = new ConfirmUpdateListener(ctx, b);
			new TrackedAlertDialogBuilder(ctx).setTitle(StringIds.archiving)
					.setMessage(StringIds.archive_doc_before_update)
					.setPositiveButton(StringIds.yes, archListener).setNegativeButton(StringIds.no, archListener).show();
		} else {
			LibraryUpdater.requestBookUpdate(ctx, b, false);
		}
	}
}
