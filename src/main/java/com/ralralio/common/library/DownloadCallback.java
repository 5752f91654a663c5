/*
 * Receives a book's documents and update records, stores them in a new BookInfoHolder in the
 * adapter's infoCache under the book id string, and then binds the row's actions from that holder.
 * The cache entry is written even when the row now shows another book, so a later bind of this
 * book can use it.
 */
package com.ralralio.common.library;

import android.view.View;
import android.widget.Button;

import com.ralralio.common.document.NameValuePair;

final class DownloadCallback implements BooksListener {
	final LibraryCursorAdapter owner;
	final String bookId;
	final BookItemFull book;
	final View row;
	final View view;
	final Button button;

	DownloadCallback(final LibraryCursorAdapter aOwner, final String aBookId, final BookItemFull b, final View r,
			final View v, final Button band) {
		owner = aOwner;
		bookId = aBookId;
		book = b;
		row = r;
		view = v;
		button = band;
	}

	@Override
	public final void onBooksLoaded(final NameValuePair[] documents, final BookUpdateRecord[] updates) {
		final BookInfoHolder holder = new BookInfoHolder(owner);
		holder.documents = documents;
		holder.infos = updates;
		final LibraryCursorAdapter adapter = owner;
		adapter.infoCache.put(this.bookId, holder);
		// Like BookCoverCallback, a row reused for another book since the request is not bound.
		final Long tag = (Long) row.getTag();
		if (tag != null && tag.longValue() == book.bookId) {
			adapter.bindActions(this.book, view, button, holder);
		}
	}
}
