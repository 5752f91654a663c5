/*
 * Registered by StoreFragment between onResume and onPause. A network-on broadcast refreshes the
 * banner and categories without forcing; login or logout runs reloadAll, forcing a full category
 * reload and a banner update for the new account state.
 */
package com.ralralio.common.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Appropriately refreshes the store depending on network and account changes. */
final class StoreNetworkReceiver extends BroadcastReceiver {
	final StoreFragment storeFragment;
	
	StoreNetworkReceiver(StoreFragment storeFragment) { this.storeFragment = storeFragment; }

	@Override public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("Ralralio.NETWORK_STATUS_ON")) {
			storeFragment.refreshBanner();
			storeFragment.refreshCategories(false, false);
		} else if (action.equals("Ralralio.USER_LOG_IN") || action.equals("Ralralio.USER_LOG_OUT")) {
			storeFragment.reloadAll();
		}
	}
}
