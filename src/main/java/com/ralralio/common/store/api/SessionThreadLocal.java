/*
 * Gives each thread its own store API, built by StoreService.createApi on first use.
 */
package com.ralralio.common.store.api;

final class SessionThreadLocal extends ThreadLocal {
	@Override
	protected final Object initialValue() {
		return StoreService.createApi();
	}
}
