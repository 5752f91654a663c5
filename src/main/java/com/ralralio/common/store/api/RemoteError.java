package com.ralralio.common.store.api;

/**
 * A failed store call: the server's error code, or 0 for a network error and -1 for any other
 * failure, with the message to show.
 */
public final class RemoteError {
	public final int code;
	public final String message;

	RemoteError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
