/*
 * Reports the outcome of a server switch: after the picker's click listener restarts the session,
 * this callback shows a dialog that either names the server now reached or says it is unreachable.
 */
package com.ralralio.common.utility;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;

final class ConnectionChangeCallback extends RemoteCallback {
	
	final ServerPickerClickListener owner;
	
	ConnectionChangeCallback(final ServerPickerClickListener eOwner) {
		this.owner = eOwner;
	}

	@Override
	public final void onError(final int id, final String description) {
		// Gets its dialog context through the click listener back to the ServerPickerCallback that
		// owns it.
		new TrackedAlertDialogBuilder(owner.owner.context)
			.setTitle("Connection has changed")
			.setMessage("Current server is unreacheable.")
			.setNegativeButton(StringIds.ok, null)
			.show();
	}
	@Override
	public final void onResult(final Object object) {
		// The result must be the server name as a String; any other type throws
		// ClassCastException.
		final String server = (String)object;
		new TrackedAlertDialogBuilder(owner.owner.context)
				.setTitle("Connection has changed")
				.setMessage("You are now connected to server " + server)
				.setNegativeButton(StringIds.ok, null)
				.show();
	}

}
