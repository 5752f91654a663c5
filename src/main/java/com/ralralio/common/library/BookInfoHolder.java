/*
 * Holds the documents and update records that DownloadCallback receives for one book, kept in the
 * adapter's infoCache under the book id string.
 */
package com.ralralio.common.library;

import com.ralralio.common.document.NameValuePair;

final class BookInfoHolder {
	final LibraryCursorAdapter owner;

	BookInfoHolder(final LibraryCursorAdapter aOwner) {
		owner = aOwner;
	}

	NameValuePair[] documents;
	BookUpdateRecord[] infos;
}
