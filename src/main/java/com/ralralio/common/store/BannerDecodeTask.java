/*
 * Decodes the cached banner file on a background thread, scaled by the two integers passed to
 * execute, and hands the bitmap to StoreFragment.setBanner on the main thread.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralralio.common.utility.BitmapUtils;

import java.io.File;

final class BannerDecodeTask extends AsyncTask<Integer, Object, Bitmap> {
	final StoreFragment fragment;
	final File bannerFile;
	
	BannerDecodeTask(StoreFragment fragment, File bannerFile) {
		this.fragment = fragment;
		this.bannerFile = bannerFile;
	}
	
	@Override protected final Bitmap doInBackground(Integer[] params) {
		return BitmapUtils.decodeScaledFile(bannerFile, params[0], params[1]);
	}
	
	@Override protected final void onPostExecute(Bitmap result) { fragment.setBanner(result); }
}
