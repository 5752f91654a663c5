/*
 * Requests a book sync, then re-posts the activity's pendingRunnable for 30 minutes later, so
 * setting pendingRunnable to null stops the repeating chain after its next run.
 */
package com.ralralio.common;

import com.ralralio.common.cloud.BookSyncService;

final class SyncRetryRunnable implements Runnable {

	final AccountSyncCallback owner;


	SyncRetryRunnable(AccountSyncCallback owner) {
		this.owner = owner;
	}


	@Override
    public final void run() {
		BookSyncService.requestSync();
		if (owner.activity.pendingRunnable != null) {
		    // Run again in 30 mins
			Ralralio.postOnMainDelayed(owner.activity.pendingRunnable, 30 * 60000);
		}
	}
}
