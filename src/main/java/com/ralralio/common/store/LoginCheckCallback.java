/*
 * After automatic account registration, fetches pending downloads only when the store reports
 * success; a false result or an error ends the check without notice.
 */
package com.ralralio.common.store;

import com.ralralio.common.store.api.RemoteCallback;

final class LoginCheckCallback extends RemoteCallback {
	final PurchaseSyncChecker checker;
	
	LoginCheckCallback(PurchaseSyncChecker checker) {
		this.checker = checker;
	}

	@Override
	public void onError(int remoteErrorCode, String localizedMessage) {
		// errors are ignored
	}

	@Override
	public void onResult(Object result) {
		boolean ok = ((Boolean)result);
		if (ok) {
			PurchaseSyncChecker.fetchDownloads(checker.callback);
		}
	}
}
