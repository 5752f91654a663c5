/*
 * Handles the delete confirmation dialog for the current pages or for the whole book.
 */
package com.ralralio.common.viewer.annotations;

import android.content.DialogInterface;

final class DeleteDialogListener implements DialogInterface.OnClickListener {
	final HandDrawMenu owner;
	final boolean deleteAll;

	DeleteDialogListener(HandDrawMenu owner, boolean deleteAll) {
		this.owner = owner;
		this.deleteAll = deleteAll;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; any other button leaves everything unchanged.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (owner.callbacks != null && owner.overlay != null) {
				if (deleteAll) {
					owner.callbacks.clearAnnotations();
					for (PageAnnotation pa : owner.overlay.pages) {
						if (pa != null) {
							// Clearing modified stops commitAnnotations from saving the deleted
							// data again.
							pa.modified = false;
						}
					}
				} else {
					for (PageAnnotation pa : owner.overlay.pages) {
						if (pa != null) {
							owner.callbacks.saveAnnotation(pa.pageIndex, null);
							pa.modified = false;
						}
					}
				}
			}
			// Finishing the mode runs onDestroyActionMode, which fades the overlay out.
			owner.dismissWithFade = true;
			owner.actionMode.finish();
		}
	}
}
