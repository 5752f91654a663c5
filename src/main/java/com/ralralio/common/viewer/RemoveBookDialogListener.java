/*
 * Answers the dialog that offers to remove the open book: the negative button just closes the
 * viewer, the positive button asks LibraryService to remove the book and then closes it, and other
 * buttons do nothing.
 */
package com.ralralio.common.viewer;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralralio.common.library.LibraryService;

final class RemoveBookDialogListener implements DialogInterface.OnClickListener {
	final BookViewer viewer;
	
	RemoveBookDialogListener(final BookViewer viewer) {
		this.viewer = viewer;
	}

	@Override public final void onClick(final DialogInterface dialog, final int button) {
		if (button == DialogInterface.BUTTON_NEGATIVE) {
			this.viewer.finish();
		}
		else if (button == DialogInterface.BUTTON_POSITIVE) {
			final Intent service = new Intent(this.viewer, LibraryService.class);
			service.setAction("Library.REMOVE_BOOK");
			// The library service expects the bundle id.
			service.putExtra("bundleid",
					this.viewer.document.getBundleId());

			this.viewer.startService(service);
			this.viewer.finish();
		}
	}
}
