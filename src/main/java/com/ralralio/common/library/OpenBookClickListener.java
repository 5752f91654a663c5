/*
 * On click, opens the stored book file through Ralralio.openBook with the stored context. Neither
 * the clicked view nor the owner adapter is read.
 */
package com.ralralio.common.library;

import android.content.Context;
import android.view.View;

import com.ralralio.common.Ralralio;

import java.io.File;

final class OpenBookClickListener implements View.OnClickListener {
	final LibraryCursorAdapter owner;
	final File file;
	final Context context;

	OpenBookClickListener(final LibraryCursorAdapter aOwner, final File aFile, final Context aContext) {
		owner = aOwner;
		file = aFile;
		context = aContext;
	}

	@Override
	public final void onClick(final View v) {
		Ralralio.getInstance().openBook(file, context);
	}
}
