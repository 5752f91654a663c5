/*
 * Handles the store details request from StoreFragment.refreshBanner: reads the bannerurl entry
 * and starts BannerDownloadTask at the window width, writing into the shared cache file. Errors
 * are only logged, and a missing URL does nothing.
 */
package com.ralralio.common.store;

import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.RemoteCallback;

import java.io.File;
import java.util.Map;

final class BannerUrlCallback extends RemoteCallback {
	final StoreFragment fragment;
	final File bannerFile;
	
	BannerUrlCallback(StoreFragment fragment, File bannerFile) {
		this.fragment = fragment;
		this.bannerFile = bannerFile;
	}
	
	@Override public final void onError(int code, String message) {
		Log.w("refreshStoreBanner", message);
	}
	
	@Override public final void onResult(Object object) {
		Map<String, String> details = (Map<String, String>) object;
		String bannerUrl = details.get("bannerurl");
		if (bannerUrl != null) {
			Ralralio.executeTask(
					new BannerDownloadTask(this, bannerUrl),
					new Integer[] { fragment.getWindowWidth(), 1 }
			);
		}
	}
}
