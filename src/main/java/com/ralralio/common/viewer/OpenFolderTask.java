/*
 * Opens a book stored as a directory in the background: from the first intent passed in, only a
 * file-scheme URI naming an existing directory yields a Document, and the result, possibly null,
 * is handed to the viewer on the main thread.
 */
package com.ralralio.common.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;

import java.io.File;

final class OpenFolderTask extends
		AsyncTask {
	final BookViewer viewer;
	
	OpenFolderTask(final BookViewer viewer) {
		super();
		this.viewer = viewer;
	}
	
	@Override protected final Document doInBackground(final Object... params) {
		final Intent incoming = ((Intent[])params)[0];
		final Uri uri = incoming.getData();
		if (uri == null) return null;
		if (!uri.getScheme().equals("file")) return null;
		final File folder = new File(uri.getPath());
		if (folder.isDirectory())
			return DocumentFactory.openDocument(folder);
		return null;
	}
	
	@Override protected final void onPostExecute(final Object result) {
		final Document document = (Document)result;
		this.viewer.openDocument(document, false);
	}
}
