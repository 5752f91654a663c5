package com.ralralio.common.stat;

import com.ralralio.common.utility.SoapEnvelope;

/**
 * Runs once a page group has stayed visible. It sends event 2 per page (1-based), then makes those
 * pages the pending group that sendPendingPages reports later.
 */
public final class PageStatTask implements Runnable {
	final StatService service;

	int[] pages;

	public PageStatTask(StatService service, int[] pages) {
		this.service = service;
		this.pages = pages;
	}

	@Override
	public final void run() {
		// Sending page events
		for (int i = 0; i < pages.length; ++i) {
			SoapEnvelope env = new SoapEnvelope(service.params);
			env.m_message = "sendStatEvent";
			env.putContent("eventid", Integer.valueOf(2));
			env.putContent("clientid", service.publicationKey.bundleId);
			env.putContent("groupid", service.publicationKey.title);
			env.putContent("pubid", service.publicationKey.author);
			env.putContent("page", Integer.valueOf(pages[i] + 1)); // page indices
																	// start by 1
																	// on the
																	// server (!)
			// Put global event on the queue
			service.sender.enqueue(env);

			// Start the group event
			service.pendingPages = pages;
			// A null pageTask tells disconnect there is no callback left to remove.
			service.pageTask = null;
		}
	}
}
