/*
 * Downloads the banner URL into the callback's cache file, then decodes it on a background thread,
 * scaled by the two execute parameters; the bitmap goes to StoreFragment.setBanner on the main
 * thread.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralralio.common.utility.BitmapUtils;
import com.ralralio.common.utility.FileUtils;

final class BannerDownloadTask extends AsyncTask<Integer, Object, Bitmap> {
	final BannerUrlCallback callback;
	final String bannerUrl;
	
	BannerDownloadTask(BannerUrlCallback callback, String bannerUrl) {
		this.callback = callback;
		this.bannerUrl = bannerUrl;
	}
	
	@Override protected final Bitmap doInBackground(Integer[] params) {
		/* Download the banner, then decode it scaled */
		Bitmap bitmap = null;
		// A failed download leaves the result null, which clears the banner.
		if (FileUtils.downloadToFile(bannerUrl, callback.bannerFile)) {
			bitmap = BitmapUtils.decodeScaledFile(callback.bannerFile, params[0], params[1]);
		}
		return bitmap;
	}
	
	@Override protected final void onPostExecute(Bitmap result) {
		callback.fragment.setBanner(result);
	}
}
