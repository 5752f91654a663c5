/*
 * Background task that loads one book's name/value properties and its update records through a
 * single provider client, then delivers both to a BooksListener on the main thread. Only the first
 * ID passed to execute is used. The two results travel in a two-element Object array and are cast
 * back when they are delivered.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.NameValuePair;

final class LoadBooksTask extends AsyncTask<Long, Object, Object[]> {
	
	final BooksListener listener;
	final boolean wantBook = true;
	final boolean wantDetails = true;

	LoadBooksTask(BooksListener listener) {
		this.listener = listener;
	}

	private Object[] loadBooksAndDetails(Long... bookIds) {
		// Slot 0 holds the properties and slot 1 the updates; a slot left unfilled reaches the
		// listener as null.
		Object[] result = new Object[2];
		ContentResolver r = Ralralio.getInstance().getContentResolver();
		ContentProviderClient client = r.acquireContentProviderClient(DataProvider.getAuthority());
		try {
			if (wantBook) {
				NameValuePair[] propArray = DataProvider.queryBookProperties(bookIds[0], client);
				result[0] = propArray;
			}
			if (wantDetails) {
				BookUpdateRecord[] updateArray = DataProvider.queryBookUpdates(bookIds[0], client, null);
				result[1] = updateArray;
			}
		}
		finally {
			client.release();
		}
		return result;
	}

	@Override
	protected final Object[] doInBackground(Long... bookIds) {
		Object[] p = loadBooksAndDetails(bookIds);
		return p;
	}

	@Override
	protected final void onPostExecute(Object[] result) {
		// The casts match the slots filled in loadBooksAndDetails; changing what goes into either
		// slot must change these casts too.
		listener.onBooksLoaded((NameValuePair[]) result[0], (BookUpdateRecord[]) result[1]);
	}

}
