/*
 * Singleton Runnable that drives periodic expiry checks of installed books. run() is posted on the
 * main thread and throttles itself to at most one check per minute of uptime. Each check is an
 * ExpiryCheckTask, which queries the Book table through the two static notify methods and then
 * reposts this runnable 15 minutes later. Both queries feed sendExpiryBroadcast, which emits a
 * local broadcast with the bundle ID, expiry and title, unless the per-document preference
 * "LastExtMsg.drm" is less than an hour old.
 */
package com.ralralio.common.library;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.DocPreferences;
import com.ralralio.common.utility.ServerClock;
import com.ralralio.common.utility.TimeUtils;

/**
 * Sends notifications about books that are about to expire or already expired. The
 * notifications are sent via the local broadcast manager.
 */
public class ExpiryNotifier implements Runnable {
	
	static ExpiryNotifier instance;
	
	public ServerClock settings = ServerClock.getInstance();

	int state = -1;
	/**
	 * Uptime in milliseconds of the last check that was started; it begins at 0, so the first run
	 * starts a check once the device has been up for more than a minute.
	 */
	long lastRunTime;
	
	ExpiryNotifier() {
	}

	/**
	 * Lazily created without synchronization, so callers are expected to stay on one thread, such
	 * as the main thread.
	 */
	public static ExpiryNotifier getInstance() {
		if (instance == null)
			instance = new ExpiryNotifier();
		return instance;
	}

	/**
	 * Broadcasts DRM.BOOK_EXPIRED for every installed Book row whose Expire is earlier than
	 * TimeUtils.now().
	 * A RemoteException is logged rather than rethrown, and the cursor is closed in every case.
	 */
	static void notifyExpired(ContentProviderClient client) {
		Cursor cur = null;	
		try {
			String[] projection = new String[] { "BundleID", "Expire", "Title" };
			String sel = "InstState=1 AND Expire<?";
			long now = TimeUtils.now();
			String[] selArgs = new String[] { String.valueOf(now) };
			cur = client.query(DataProvider.getContentUri("Book"), projection, sel, selArgs, null);
			if (cur != null) {
				int colBundleId = cur.getColumnIndexOrThrow("BundleID");
				int colExpire = cur.getColumnIndexOrThrow("Expire");
				int colTitle = cur.getColumnIndexOrThrow("Title");
				while (cur.moveToNext()) {
					String resId = cur.getString(colBundleId);
					long expire = cur.getLong(colExpire);
					String title = cur.getString(colTitle);
					sendExpiryBroadcast("DRM.BOOK_EXPIRED", resId, expire, title);
				}
			}
		} catch (RemoteException ex) {
			Log.wtf("Ralralio", ex);
		} finally {
			TimeUtils.closeCursor(cur);
		}
	}

	private static void sendExpiryBroadcast(String actionBookExpired, String resId,
			long expire, String title) {

		// Wall-clock time is used here, while the queries compare against TimeUtils.now().
		long now = System.currentTimeMillis();
		// A missing preference reads as 0, so a document that has never stored LastExtMsg.drm
		// always passes the one-hour test; with a stored value of T, broadcasts resume only after
		// T + 3,600,000 ms.
		long lastExtMsg = DocPreferences.openDocPrefs(resId).getLong("LastExtMsg.drm", 0L);
		if (lastExtMsg + DateUtils.HOUR_IN_MILLIS < now) {
			Intent i = new Intent(actionBookExpired);
			i.putExtra("bundleid", resId);
			// The stored Expire value is converted with TimeUtils.fromUnixSeconds before it goes
			// into the extra.
			i.putExtra("expire", TimeUtils.fromUnixSeconds(expire));
			i.putExtra("title", title);
			LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(i);
		}
	}	
	
	/**
	 * Only creates the singleton; checks start only when run() is posted or called.
	 */
	public static void start() {
		getInstance();
	}

	/**
	 * Broadcasts DRM.BOOK_ABOUT_EXPIRE for installed books whose reminder time has passed but
	 * whose Expire has not. Rows with a NULL ExpRmd, such as those cleared by ClearReminderTask,
	 * never match, because a NULL comparison is not true in SQL.
	 */
	static void notifyAboutToExpire(ContentProviderClient client) {
		Cursor cur = null;	
		try {
			String[] projection = new String[] { "BundleID", "Expire", "Title" };
			String sel = "InstState=1 AND ExpRmd<? AND Expire>=?";
			long now = TimeUtils.now();
			String[] selArgs = new String[] { String.valueOf(now), String.valueOf(now) };
			cur = client.query(DataProvider.getContentUri("Book"), projection, sel, selArgs, null);
			if (cur != null) {
				int colBundleId = cur.getColumnIndexOrThrow("BundleID");
				int colExpire = cur.getColumnIndexOrThrow("Expire");
				int colTitle = cur.getColumnIndexOrThrow("Title");
				while (cur.moveToNext()) {
					String resId = cur.getString(colBundleId);
					long expire = cur.getLong(colExpire);
					String title = cur.getString(colTitle);
					
					sendExpiryBroadcast("DRM.BOOK_ABOUT_EXPIRE", resId, expire, title);				
				}
			}
		} catch (RemoteException ex) {
			Log.wtf("Ralralio", ex);
		} finally {
			TimeUtils.closeCursor(cur);
		}
	}

	@Override
	public void run() {
		// Drops any pending post of this runnable first, so that rescheduling below leaves a
		// single callback queued.
		Ralralio.cancelOnMainThread(this);
		
		long now = SystemClock.uptimeMillis();
		// When less than a minute has passed since the last check, no check is started and the
		// runnable is simply tried again in 15 minutes.
		if (now - lastRunTime > DateUtils.MINUTE_IN_MILLIS * 1) {
			lastRunTime = now;
			Ralralio.executeTask(new ExpiryCheckTask(this), new Void[0]);
		}
		else
			Ralralio.postOnMainDelayed(this, DateUtils.MINUTE_IN_MILLIS * 15);
	}

}
