/*
 * Background task that looks up one book by resource ID through a provider client and hands the
 * result, which may be null, to a BookListener on the main thread.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.AsyncTask;

import com.ralralio.common.Ralralio;

final class LoadBookTask extends AsyncTask<String, Object, BookItem> {
	final BookListener listener;

	LoadBookTask(BookListener listener) {
		this.listener = listener;
	}

	private static BookItem loadBook(String... resIds) {
		ContentResolver contentResolver = Ralralio.getInstance().getContentResolver();
		ContentProviderClient client = contentResolver.acquireContentProviderClient(DataProvider.getAuthority());
		try {
			// Only the first resource ID is used; any further IDs are ignored.
			return DataProvider.findBook(resIds[0], client);
		}
		finally {
			// Released in finally, so the client is returned even when the lookup throws.
			client.release();
		}
	}

	@Override
	protected final BookItem doInBackground(String... resIds) {
		BookItem p = loadBook(resIds);
		return p;
	}

	@Override
	protected final void onPostExecute(BookItem result) {
		// onPostExecute runs on the main thread, so the listener may touch the UI.
		listener.onBookLoaded(result);
	}

}
