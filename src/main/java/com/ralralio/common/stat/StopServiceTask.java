/*
 * Stops the given StatService when run; posted to its handler.
 */
package com.ralralio.common.stat;

final class StopServiceTask implements Runnable {
	StatService service;

	public StopServiceTask(StatService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		service.stopSelf();
	}
}
