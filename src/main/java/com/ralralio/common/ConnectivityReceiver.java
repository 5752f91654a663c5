/*
 * Turns system connectivity-change broadcasts into app-local NETWORK_STATUS_ON or
 * NETWORK_STATUS_OFF broadcasts. On reconnection it also clears the store session and restarts the
 * task service if it had been started. Boot-completed broadcasts are accepted but do nothing.
 */
package com.ralralio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralralio.common.store.api.StoreApi2;

public final class ConnectivityReceiver extends BroadcastReceiver {

	@Override
    public final void onReceive(Context context, Intent intent) {
		// Analyze state of network connectivity after changes
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// Ignore the initial sticky broadcast
			if (!isInitialStickyBroadcast()) {
				Ralralio ralralio = Ralralio.getInstance();
				// EXTRA_NO_CONNECTIVITY defaults to false, so an intent without it counts as
				// connected.
				boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (isConnected) {
					// Send a network status changed If connected
					StoreApi2.clearSession();
					android.support.v4.content.LocalBroadcastManager.getInstance(ralralio).sendBroadcast(new Intent("Ralralio.NETWORK_STATUS_ON"));
					if (TaskScheduleService.isStarted()) {
						TaskScheduleService.startTaskService();
					}
				}
				else {
					android.support.v4.content.LocalBroadcastManager.getInstance(ralralio).sendBroadcast(new Intent("Ralralio.NETWORK_STATUS_OFF"));
				}
			}
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Nothing to do on boot
		}
	}
}
