/*
 * Checks for purchased items waiting to be downloaded, run as a Runnable. The timing values and
 * the last download list are static, so all instances share them, and saveState and restoreState
 * carry them across activity recreation. When the user is logged in, run fetches downloads
 * directly; otherwise login_type selects automatic registration, a login prompt on every run, or a
 * prompt at most every three hours. Results pass through DownloadListCallback to the
 * ActionHandler.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.ralralio.common.IntegerIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.StoreApi2;

public final class PurchaseSyncChecker implements Runnable {
	Context context;
	ActionHandler callback;

	/**
	 * The stored times are SystemClock.uptimeMillis values.
	 */
	static long lastPromptTime = 0;
	static long lastShowTime = 0;
	static String[] downloads;
	static long lastCheckTime = 0;
	/**
	 * Read from resources by a constructor and compared against uptime in milliseconds.
	 */
	static long reminderInterval = 0;
	
	public static void restoreState(Bundle state) {
		// Taking the maximum keeps a newer in-memory time when the restored bundle is older.
		lastPromptTime = Math.max(lastPromptTime, state.getLong("PDCheckerLastPrompt"));
		lastShowTime = Math.max(lastShowTime, state.getLong("PDCheckerLastShow"));
		// The list is replaced only when the saved check is newer, so the list and the check time
		// always come from the same check.
		if (state.getLong("PDCheckerTime") > lastCheckTime) {
			downloads = state.getStringArray("PDCheckerDownloads");
			lastCheckTime = state.getLong("PDCheckerTime");
		}
	}
	
	/** Writes the keys that restoreState reads. */
	public static void saveState(Bundle state) {
		state.putLong("PDCheckerLastPrompt", lastPromptTime);
		state.putLong("PDCheckerLastShow", lastShowTime);
		state.putLong("PDCheckerTime", lastCheckTime);
		state.putStringArray("PDCheckerDownloads", downloads);
	}
	
	/**
	 * Static so the login callbacks can start a fetch with the checker's handler.
	 */
	public static void fetchDownloads(DownloadHandler callback) {
		StoreApi2.getPendingDownloads(new DownloadListCallback(callback));
	}
	
	public PurchaseSyncChecker(Context context, ActionHandler callback) {
		super();
		this.context = context;
		this.callback = callback;
		// Zero means not yet loaded; if the resource itself is 0, each constructor reads it again.
		if (reminderInterval == 0) {
			reminderInterval = context.getResources().getInteger(IntegerIds.pndwnld_reminder);
		}
	}
	
	@Override
	public final void run() {
		Ralralio app = Ralralio.getInstance();
		// Without a network there is no request and no prompt.
		if (app.isNetworkAvailable()) {
			if (StoreApi2.isLoggedIn()) {
				fetchDownloads(callback);
			} else {
				int mode = app.getResources().getInteger(IntegerIds.login_type);
				// Mode 3 registers an account automatically, mode 2 prompts on every run, and mode
				// 1 prompts only after 3 * 3600 * 1000 = 10,800,000 ms of uptime since the last
				// prompt; any other mode does nothing.
				if (mode == 3) {
					StoreApi2.registerAutoAccount(new LoginCheckCallback(this));
				} else if (mode == 2 ||
						mode == 1 &&
						lastPromptTime + 3 * 3600 * 1000 < SystemClock.uptimeMillis()) {
					// remind & suggest every three hours
					lastPromptTime = SystemClock.uptimeMillis();
					LoginDialogHelper helper = new LoginDialogHelper(context);
					helper.listener = new PurchasePromptListener(this);
					helper.login();
				}
			}
		}
	}
}
