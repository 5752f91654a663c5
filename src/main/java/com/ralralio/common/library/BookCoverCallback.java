/*
 * Puts a loaded cover bitmap into the row's ImageView, but only if the row's Long tag still equals
 * this book's id, because list rows are reused for other books while a load is pending.
 */
package com.ralralio.common.library;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralralio.common.document.CoverCallback;

final class BookCoverCallback implements CoverCallback {
	final LibraryCursorAdapter owner;
	final View view;
	final BookItemFull book;
	final ImageView cover;

	BookCoverCallback(final LibraryCursorAdapter aOwner, final View v, final BookItemFull b, final ImageView ic) {
		owner = aOwner;
		view = v;
		book = b;
		cover = ic;
	}

	@Override
	public final void onCoverLoaded(final Bitmap image) {
		// A null bitmap leaves whatever cover the row already shows.
		if (image != null) {
			final Long tag = (Long) view.getTag();
			if (tag != null && tag.longValue() == book.bookId) {
				cover.setImageBitmap(image);
			}
		}
	}
}
