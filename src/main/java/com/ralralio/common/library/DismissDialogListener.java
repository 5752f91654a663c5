/*
 * Dismisses the adapter's popover on click. It is attached to the close button of the update
 * details page.
 */
package com.ralralio.common.library;

import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;

	DismissDialogListener(final LibraryCursorAdapter aOwner) {
		owner = aOwner;
	}

	@Override
	public final void onClick(final View v) {
		owner.popover.dismiss();;
	}
}
