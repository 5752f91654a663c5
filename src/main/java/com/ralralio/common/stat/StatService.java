package com.ralralio.common.stat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.utility.SoapEnvelope;

import java.util.HashMap;

/**
 * Bound service that holds the current publication, its sender thread and the pending page group.
 * StatConnection and PageStatTask read and replace its public fields directly.
 */
public class StatService extends Service {

	// The stat server URL
	String serverUrl;

	// The current publication
	public BookIdentity publicationKey;

	// The thread sending events
	public StatSenderThread sender;

	// The handler for stuff that comes from other threads
	public Handler handler;

	// The page viewing timer
	public PageStatTask pageTask = null;

	// The start time of the pending page group
	public long startTime;

	// The current pending page group
	public int[] pendingPages;

	// Default params
	public HashMap params = new HashMap<String, String>();

	/**
	 * Picks the stat server URL from the "serverMode" preference: "dev", "beta", or anything else
	 * for production. Debuggable builds default to "beta". Returns null if the chosen string is
	 * empty.
	 */
	public static String getStatUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		String mode = prefs.getString("serverMode",
				Ralralio.getInstance().isDebuggable() ? "beta" : "");
		String url = null;
		if (mode.equals("dev"))
			url = context.getString(StringIds.url_stat_server_dev);
		else if (mode.equals("beta"))
			url = context.getString(StringIds.url_stat_server_beta);
		else
			url = context.getString(StringIds.url_stat_server);
		if (url == null || url.isEmpty())
			url = null;
		return url;
	}

	/**
	 * Sends event 3 once per page of the pending group, and every page gets the same elapsed time.
	 * For example, startTime 1000 and now 4500 give info 3500 ms. Clears the group afterwards, so
	 * pendingPages must be non-null on entry.
	 */
	public final void sendPendingPages() {
		// endTime - startTime only makes sense if startTime also came from uptimeMillis.
		long endTime = SystemClock.uptimeMillis();

		// Send group info event for every page in the group
		for (int i = 0; i < pendingPages.length; ++i) {
			SoapEnvelope env = new SoapEnvelope(params);
			env.m_message = "sendStatEvent";
			env.putContent("eventid", Integer.valueOf(3));
			env.putContent("clientid", publicationKey.bundleId);
			env.putContent("groupid", publicationKey.title);
			env.putContent("pubid", publicationKey.author);
			env.putContent("page", Integer.valueOf(pendingPages[i] + 1));
			env.putContent("info", Long.valueOf(endTime - startTime));
			sender.enqueue(env);
		}

		pendingPages = null;

	}

	final IBinder binder = new StatBinder(this);

	@Override
	public IBinder onBind(Intent intent) {

		// Only the first bind reads the URL; later binds keep it. startService keeps the service
		// running after unbind until stopSelf is called.
		if (serverUrl == null) {
			Intent selfIntent = new Intent(this, StatService.class);
			startService(selfIntent);

			serverUrl = intent.getStringExtra("url");
			// Default server url param
			params.put("", serverUrl);
		}

		// Cancel shutdown after onUnbind
		if (sender != null)
			sender.queue.remove(sender.stopMarker);

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		// The interrupt ends the sender loop even during a retry sleep, and still-queued events
		// are not sent.
		if (sender != null)
			sender.interrupt();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// With a sender, the queue drains up to the stop marker and the thread then stops the
		// service. Without one, the service stops at once.
		if (sender != null)
			sender.requestStop();
		else
			stopSelf();
		return super.onUnbind(intent);
	}
}
