/*
 * Callback that receives a book's name/value properties together with its update records.
 */
package com.ralralio.common.library;

import com.ralralio.common.document.NameValuePair;

public interface BooksListener {

	void onBooksLoaded(NameValuePair[] resProps, BookUpdateRecord[] updateArray);

}
