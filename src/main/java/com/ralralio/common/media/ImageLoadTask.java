package com.ralralio.common.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.FileUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches and decodes a remote or data image off the main thread.
 */
final class ImageLoadTask extends AsyncTask<Uri, Integer, Bitmap> {


	final ImagePlayerView owner;

	ImageLoadTask(ImagePlayerView imagePlayerView) {
		owner = imagePlayerView;
	}

	@Override
	protected final Bitmap doInBackground(Uri... params) {
		InputStream stream = FileUtils.openDataOrUrlStream(params[0].toString());
		// A stream that cannot be opened yields null, which setImageBitmap treats as failure.
		if (stream == null) {
			return null;
		}
		try {
			return BitmapUtils.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected final void onPostExecute(Bitmap result) {
		owner.loadingSpinner.setVisibility(View.GONE);
		owner.setImageBitmap(result);
	}
}
