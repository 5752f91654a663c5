/*
 * Handles the pending-download list from the store. It compares the list with the one saved in
 * PurchaseSyncChecker's static state, then saves the new list and the check time. It then asks the
 * handler to act, forcing it when the list has an unseen id or the reminder interval has passed.
 */
package com.ralralio.common.store;

import android.os.SystemClock;

import com.ralralio.common.store.api.RemoteCallback;

import org.apache.commons.lang3.ArrayUtils;

final class DownloadListCallback extends RemoteCallback {
	final DownloadHandler handler;
	
	DownloadListCallback(DownloadHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onResult(Object result) {
		String[] newDownloads = (String[])result;
		// Stays true for an empty list or when every id was already in the previous list; e.g.
		// previous {a, b} and new {b} keep it true, while new {b, c} clears it.
		boolean onlyOldDownloads = true;
		if (newDownloads.length > 0) {
			if (PurchaseSyncChecker.downloads != null) {
				for (String download : newDownloads) {
					if (ArrayUtils.indexOf(PurchaseSyncChecker.downloads, download) < 0) {
						onlyOldDownloads = false;
						break;
					}
				}
			} else {
				// With no previous list, any non-empty result counts as new.
				onlyOldDownloads = false;
			}
		}
		// A copy is saved, so later changes to the result array cannot alter the saved list.
		PurchaseSyncChecker.downloads = (String[])ArrayUtils.clone(newDownloads);
		PurchaseSyncChecker.lastCheckTime = SystemClock.uptimeMillis();
		// pending downloads are also reported again after the reminder interval
		boolean reminder = PurchaseSyncChecker.downloads.length > 0 &&
				PurchaseSyncChecker.lastShowTime + PurchaseSyncChecker.reminderInterval <
				SystemClock.uptimeMillis();
		// The show time is recorded only when the handler reports that it acted, so a declined
		// report does not push the reminder back.
		if (handler.shouldDownload(newDownloads, !onlyOldDownloads || reminder)) {
			PurchaseSyncChecker.lastShowTime = SystemClock.uptimeMillis();
		}
	}

	@Override
	public void onError(int remoteErrorCode, String localizedMessage) {
		// errors are ignored
	}
}
