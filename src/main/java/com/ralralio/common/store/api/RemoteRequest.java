package com.ralralio.common.store.api;

import com.ralralio.common.Ralralio;

/**
 * One store operation, run on the StoreApi2 pool with the thread's API object. Its result or
 * error is posted to the callback, if any, on the main thread.
 */
public abstract class RemoteRequest implements Runnable {
	final RemoteCallback rc;

	RemoteRequest(RemoteCallback rc) {
		this.rc = rc;
	}

	protected abstract Object invoke(StoreApi api);

	@Override
	public final void run() {
		try {
			final Object result = invoke((StoreApi) StoreApi2.sessionHolder.get());
			if (rc != null)
				Ralralio.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						rc.onResult(result);
					}
				});
		} catch (Throwable t) {
			final RemoteError error = StoreService.toRemoteError(getClass().getSimpleName(), t);
			if (rc != null)
				Ralralio.postOnMainThread(new Runnable() {
					@Override
					public void run() {
						rc.onError(error.code, error.message);
					}
				});
		}
	}
}
