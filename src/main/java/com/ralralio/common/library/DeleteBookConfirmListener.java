/*
 * On the confirm button, removes the book with the stored bundle id through LibraryService. The
 * index of the pressed button is not read.
 */
package com.ralralio.common.library;

import android.content.DialogInterface;

final class DeleteBookConfirmListener implements DialogInterface.OnClickListener {
	final LibraryCursorAdapter owner;
	final String bookId;

	DeleteBookConfirmListener(final LibraryCursorAdapter aOwner, final String aBookId) {
		owner = aOwner;
		bookId = aBookId;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		LibraryService.removeBook(bookId);
	}
}
