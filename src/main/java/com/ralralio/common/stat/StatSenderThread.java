/*
 * Worker thread that sends queued SOAP envelopes to the stat server one at a time, in order. While
 * no session ID is held, each envelope is sent expecting a reply, and a 200 reply named
 * createSessionIDResponse sets the ID; later envelopes carry that ID and a running event order. A
 * failed envelope is retried after 30 s, then 120 s, then 480 s, and so on.
 */
package com.ralralio.common.stat;

import com.ralralio.common.utility.SoapClient;
import com.ralralio.common.utility.SoapEnvelope;

import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;

public final class StatSenderThread extends Thread {

	LinkedBlockingQueue queue = new LinkedBlockingQueue();

	SoapEnvelope stopMarker = new SoapEnvelope();

	volatile boolean retrying;

	long retryDelay;

	SoapClient client;

	volatile StatService service;

	Integer sessionId = null;

	int eventOrder = 0;

	String uniqueId = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(13);

	public StatSenderThread(StatService service, String url) {
		retrying = false;
		retryDelay = 30000L;

		this.service = service;
		client = new SoapClient(url);
	}

	public final void requestStop() {
		queue.offer(stopMarker);
		if (retrying)
			interrupt();
	}

	public final void enqueue(SoapEnvelope env) {
		queue.offer(env);
	}

	@Override
	public final void run() {

		SoapEnvelope env = null;
		while (!isInterrupted()) {
			try {
				// A non-null env here is a failed envelope kept for retry, so it is resent instead
				// of taking a new one.
				if (env == null)
					env = (SoapEnvelope) queue.take();
				if (env == stopMarker)
					break;

				env.putContent("mode", "android");
				env.putContent("uniqid", uniqueId);

				int statusCode;
				if (sessionId == null) {
					SoapEnvelope response = new SoapEnvelope();
					statusCode = client.send(env, response);
					if (statusCode == HttpURLConnection.HTTP_OK
							&& response.m_message.equals("createSessionIDResponse")) {

						// Take the returned session ID
						sessionId = response.m_content.get("sessionid") == null ? null
								: (Integer) Integer.parseInt(
										(String) response.m_content.get("sessionid"));
						// A reply without sessionid still counts as a session, with 0, so later
						// envelopes leave this branch.
						if (sessionId == null)
							sessionId = 0;
					}
				} else {
					// Add additional fields to the call
					env.putContent("sessionid", sessionId);
					env.putContent("eventorder", eventOrder);
					statusCode = client.send(env, null);
				}

				if (statusCode == HttpURLConnection.HTTP_OK) {
					env = null;
					retryDelay = 30000L;
				} else {
					retrying = true;
					// The marker is checked before and after the sleep, since a failing envelope
					// is never dropped and the loop would otherwise never reach the stop marker.
					if (queue.contains(stopMarker))
						break;
					sleep(retryDelay);
					retrying = false;
					if (queue.contains(stopMarker))
						break;

					// Exponential backoff
					retryDelay *= 4L;
				}

				// Incremented even when the request did not succeed
				++eventOrder;

			} catch (InterruptedException e) {
				break;
			}
		}
		if (service != null)
			// Stop the service after terminating the thread
			service.handler.post(new StopServiceTask(service));
	}
}
