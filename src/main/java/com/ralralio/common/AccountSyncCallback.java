/*
 * Reacts to a sync result by re-posting the activity's syncTask with accountId as its delay. After
 * a success it also starts a repeating SyncRetryRunnable, with pendingRunnable guarding against a
 * second chain.
 */
package com.ralralio.common;

import com.ralralio.common.cloud.SyncResultCallback;

/**
 * Sync callback that schedules periodic book syncs
 */
final class AccountSyncCallback implements SyncResultCallback {
	final HSLActivity activity;
	int accountId;


	public AccountSyncCallback(HSLActivity activity, int accountId) {
		this.activity = activity;
		this.accountId = accountId;
	}


	@Override
	public final void onResult(boolean success) {
		if (activity.syncTask != null && accountId >= 0) {
			Ralralio.cancelOnMainThread(activity.syncTask);
			Ralralio.postOnMainDelayed(activity.syncTask, accountId);
		}
		if (success && activity.pendingRunnable == null) {
			// Schedule a delayed book sync
			activity.pendingRunnable = new SyncRetryRunnable(this);
			// The first book sync runs 20 s later; SyncRetryRunnable then reposts itself every 30
			// minutes while pendingRunnable stays set.
			Ralralio.postOnMainDelayed(activity.pendingRunnable, 20000);
		}
	}
}
