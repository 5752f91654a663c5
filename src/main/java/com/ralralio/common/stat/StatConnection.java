/*
 * Binds an activity to StatService and keeps the service's statistics session matched to the
 * current document. Once StatServiceConnection delivers the service, syncSession runs if a
 * document is set; otherwise setDocument runs it when one arrives. A new book identity replaces
 * the sender thread and starts a session on it, a null identity disconnects, and disconnect
 * flushes the pending page group before unbinding.
 */
package com.ralralio.common.stat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralralio.common.document.BookIdentity;
import com.ralralio.common.document.Document;
import com.ralralio.common.utility.SoapEnvelope;

public final class StatConnection {

	Activity activity;

	public StatService service = null;

	StatServiceConnection connection = null;

	Document document = null;

	public StatConnection(Activity activity, String serverUrl) {
		this.activity = activity;

		// Bind to stat service
		connection = new StatServiceConnection(this);
		Intent i = new Intent(this.activity, StatService.class);
		i.putExtra("url", serverUrl);
		if (!this.activity.bindService(i, connection, Context.BIND_AUTO_CREATE))
			Log.e("Ralralio", "Cannot bind StatService");
	}

	final void syncSession() {
		BookIdentity key = document.getIdentity();
		// Only a new, non-null identity restarts the session; the same identity keeps the running
		// sender.
		if (key != null && !key.equals(service.publicationKey)) {
			if (service.sender != null) {
				// Stop the sender thread of the previous publication
				StatSenderThread sender = service.sender;
				// Cleared before the stop request, so the old thread's exit cannot stop the service
				// that now serves the new sender.
				sender.service = null;
				sender.requestStop();
				service.sender = null;
			}
			service.publicationKey = key;
			if (service.publicationKey != null) {
				// The session request is queued right after the thread starts, so it is the first
				// envelope sent and can obtain the session ID for later events.
				service.sender = new StatSenderThread(this.service, service.serverUrl);
				service.sender.start();
				// Create session event
				SoapEnvelope env = new SoapEnvelope(service.params);
				env.m_message = "createSessionID";
				env.putContent("clientid", service.publicationKey.bundleId);
				env.putContent("groupid", service.publicationKey.title);
				env.putContent("pubid", service.publicationKey.author);
				service.sender.enqueue(env);
			}
		}

		if (key == null)
			disconnect();
	}

	public final void setDocument(Document doc) {
		document = doc;
		if (service != null && document != null)
			syncSession();
	}

	public final void disconnect() {
		if (service != null && document != null) {
			StatService myService = service;
			Document doc = document;
			// A page task still waiting on the handler is cancelled, so its events are never
			// queued; a group already pending is flushed with its elapsed time.
			if (myService.pageTask != null)
				myService.handler.removeCallbacks(myService.pageTask);
			if (myService.pendingPages != null)
				myService.sendPendingPages();
		}
		service = null;
		if (connection != null) {
			activity.unbindService(connection);
			connection = null;
		}
	}
}
