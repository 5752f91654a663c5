/*
 * Shows the confirmation dialog for deleting a book, choosing the wording from the book's document
 * preferences. On confirm, DeleteBookConfirmListener removes the book by bundle id.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class DeleteBookClickListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;
	final BookItemFull book;

	DeleteBookClickListener(final LibraryCursorAdapter aOwner, final BookItemFull b) {
		owner = aOwner;
		book = b;
	}

	@Override
	public final void onClick(final View v) {
		// context to show the dialog
		final LibraryCursorAdapter aOwner = owner;
		final Context aContext = v.getContext();
		final String bundleId = book.bundleId;
		// message that is shown to user
		final String aTitle = book.title;
		SharedPreferences docPrefs = DocPreferences.openDocPrefs(bundleId);
		final int messageId;
		// The form wording is used only when Queued.form is present and neither Succeed.form nor
		// Failed.form is. For example, Queued.form together with Failed.form still gives the plain
		// book message.
		if (docPrefs.contains("Queued.form") && !docPrefs.contains("Succeed.form") && !docPrefs.contains("Failed.form")) {
			messageId = StringIds.delete_form_confirm;	
		} else {
			messageId = StringIds.delete_book_confirm;
		}
		// The title fills the message's placeholder. The text is read through the application
		// instance, while the dialog uses the clicked view's context.
		final String aMessage = Ralralio.getInstance().getString(messageId, aTitle);
		new TrackedAlertDialogBuilder(aContext)
				.setTitle(/* Alert */aContext.getString(StringIds.delete_publication))
				.setMessage(aMessage)
				.setPositiveButton(/* Button */aContext.getString(StringIds.delete),
						new DeleteBookConfirmListener(aOwner, bundleId)).setNegativeButton(/* Button */StringIds.cancel, null)
				.create().show();
	}
}
