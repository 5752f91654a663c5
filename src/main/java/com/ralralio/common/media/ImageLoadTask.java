/*
 * Loads a remote image off the main thread for ImagePlayerView. doInBackground opens the URI as a
 * data or URL stream and decodes it. onPostExecute then hides the spinner and passes the bitmap to
 * setImageBitmap.
 */
package com.ralralio.common.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.FileUtils;

import java.io.InputStream;

final class ImageLoadTask extends AsyncTask<Uri, Integer, Bitmap> {


	final ImagePlayerView owner;

	ImageLoadTask(ImagePlayerView imagePlayerView) {
		owner = imagePlayerView;
	}

	@Override
	protected final Bitmap doInBackground(Uri... params) {
		InputStream stream = FileUtils.openDataOrUrlStream(params[0].toString());
		try {
			// A stream that cannot be opened gives null, which setImageBitmap turns into an error
			// toast followed by release.
			return (stream != null) ? BitmapUtils.decodeStream(stream) : null;
		} finally {
			FileUtils.closeQuietly(stream);
		}
	}

	@Override
	protected final void onPostExecute(Bitmap result) {
		// This runs on the main thread, so the views can be changed here.
		owner.loadingSpinner.setVisibility(View.GONE);
		owner.setImageBitmap(result);
	}
}
