/*
 * Opens a PDF off the main thread for PdfPlayerView. File URIs are opened in place. Content and
 * other URIs are copied into a temp file that is stored on the owner as tempFile, so that release
 * can delete it. onPostExecute hides the spinner and passes the document, or null on failure, to
 * the owner's loadDocument.
 */
package com.ralralio.common.media;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.ralralio.common.utility.FileUtils;
import com.ralralio.pdfengine.PDFDocument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class PdfLoadTask extends AsyncTask<Uri, Integer, PDFDocument> {

	final PdfPlayerView owner;

	PdfLoadTask(PdfPlayerView pdfPlayerView) {
		this.owner = pdfPlayerView;
	}

	private PDFDocument loadDocument(Uri... params) {
		try {
			PDFDocument document;
			String scheme = params[0].getScheme();
			// Local files open the path directly. Content and any other scheme are copied to a
			// temp file first.
			if (scheme.equals("file")) {
				document = new PDFDocument(0, new File(params[0].getPath()), null);
			} else {
				owner.tempFile = FileUtils.createTempFile("pdf");
				// deleteOnExit is a fallback; PdfPlayerView.release also deletes the file.
				owner.tempFile.deleteOnExit();
				InputStream s = scheme.equals("content")
						? owner.getContext().getContentResolver().openInputStream(params[0])
						: (InputStream)new URL(params[0].toString()).getContent();
				// If the copy fails, no document is built and null is returned.
				if (FileUtils.writeStreamToFile(s, owner.tempFile)) {
					document = new PDFDocument(0, owner.tempFile, null);
				} else {
					document = null;
				}
			}
			return document;
		} catch (IOException e) {
			Log.wtf("Ralralio", e);
			return null;
		}
	}

	@Override
	protected final PDFDocument doInBackground(Uri... params) {
		return loadDocument(params);
	}

	@Override
	protected final void onPostExecute(PDFDocument result) {
		// Runs on the main thread, so the spinner and the owner's views can be changed here.
		owner.loadingSpinner.setVisibility(View.GONE);
		owner.loadDocument(result);
	}
}
