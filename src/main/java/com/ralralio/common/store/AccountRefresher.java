/*
 * Refreshes the account screen when the network is up: the pending downloads button is disabled
 * and relabelled, the fragment reloads pending downloads, then shows the logged-in or logged-out
 * state. getView() is used unchecked, so this must run while the view exists.
 */
package com.ralralio.common.store;

import android.widget.Button;

import com.ralralio.common.Ralralio;
import com.ralralio.common.R;
import com.ralralio.common.store.api.StoreApi2;

final class AccountRefresher implements Runnable {
	final AccountFragment fragment;
	
	AccountRefresher(AccountFragment fragment) { this.fragment = fragment; }

	@Override public final void run() {
		if (!Ralralio.getInstance().isNetworkAvailable()) return;
		Button button = (Button) fragment.getView().findViewById(R.id.button_pending_downloads);
		button.setEnabled(false);
		button.setText(R.string.pending_downloads);
		
		fragment.refreshPendingDownloads();
		if (Ralralio.getInstance().isNetworkAvailable()) {
			if (StoreApi2.isLoggedIn()) {
				fragment.showLoggedIn();
			} else {
				fragment.showLoggedOut();
			}
		}
	}
}
