/*
 * Reports the outcome of a server connection request: an error shows a short toast, and a result,
 * read as the server address string, appears in a dialog whose only button dismisses it.
 */
package com.ralralio.common;

import android.content.Context;
import android.widget.Toast;

import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.utility.TrackedAlertDialogBuilder;

final class ServerConnectionCallback extends RemoteCallback {

	final Ralralio ralralio;
	final Context context;


	ServerConnectionCallback(Ralralio ralralio, Context context) {
		this.ralralio = ralralio;
		this.context = context;
	}


	@Override
    public final void onError(int errorCode, String errorMessage) {
		// NOT TRANSLATED
		Toast.makeText(context, "Server Beta is currently unreacheable.", Toast.LENGTH_SHORT).show();
	}


	@Override
	public final void onResult(Object result) {
		// The result is cast straight to String, so any other type fails here.
		String ip = (String) result;
		new TrackedAlertDialogBuilder(context)
			// NOT TRANSLATED
			.setTitle("Connection has changed")
			.setMessage("You are now connected to server "+ ip)
			.setNegativeButton(StringIds.ok, null)
			.show();
	}
}
