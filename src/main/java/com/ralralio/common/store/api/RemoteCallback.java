package com.ralralio.common.store.api;

import android.widget.Toast;

import com.ralralio.common.Ralralio;

/**
 * Receives the outcome of a RemoteRequest on the main thread.
 * <p>
 * Error codes of 0 or below are network or unknown errors; positive codes come from the server
 * (212: the account exists).
 */
public abstract class RemoteCallback {

	public abstract void onResult(Object result);

	/**
	 * Shows the message.
	 */
	public void onError(int code, String message) {
		Toast.makeText(Ralralio.getInstance(), message, Toast.LENGTH_LONG).show();
	}
}
