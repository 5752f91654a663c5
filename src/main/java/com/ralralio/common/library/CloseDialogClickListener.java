/*
 * Dismisses the adapter's popover on click. The popover must exist by then, since it is not
 * checked for null here.
 */
package com.ralralio.common.library;

import android.view.View;

final class CloseDialogClickListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;

	CloseDialogClickListener(final LibraryCursorAdapter aOwner) {
		owner = aOwner;
	}

	@Override
	public final void onClick(final View v) {
		owner.popover.dismiss();;
	}	
}
