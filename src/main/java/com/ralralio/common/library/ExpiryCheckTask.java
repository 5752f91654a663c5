/*
 * Background pass that runs both expiry queries over a single provider client, releases the
 * client, then reschedules the owning notifier on the main thread.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.ralralio.common.Ralralio;

final class ExpiryCheckTask extends AsyncTask<Void, Void, Void> {
	
	final ExpiryNotifier owner;

	ExpiryCheckTask(ExpiryNotifier owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		ContentResolver r = Ralralio.getInstance().getContentResolver();
		// The expired check runs before the about-to-expire check, and the finally block releases
		// the client even if either check throws.
		ContentProviderClient client = r.acquireContentProviderClient(DataProvider.getAuthority());
		try {
			ExpiryNotifier.notifyExpired(client);
			ExpiryNotifier.notifyAboutToExpire(client);
		}
		finally {
			client.release();
		}
		// Posting the owner back after 15 minutes keeps the periodic cycle going: its run() starts
		// the next check.
		Ralralio.postOnMainDelayed(owner, 15 * DateUtils.MINUTE_IN_MILLIS);
		return null;
	}
}
