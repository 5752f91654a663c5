/*
 * Shows the server picker dialog once the store API answers a server identity request. On error,
 * or on success when the full picker was requested, it shows the store and server and offers Beta
 * Test and Production buttons. A Development button is added when the app's secretLevel is at
 * least 10. Otherwise, success shows only a welcome message. Every button goes to the one
 * ServerPickerClickListener, which switches server mode and reconnects.
 */
package com.ralralio.common.utility;

import android.app.AlertDialog;
import android.content.Context;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Locale;

final class ServerPickerCallback extends RemoteCallback {
	
	final boolean showFullPicker;
	
	final Context context;
	
	ServerPickerClickListener clickListener;
	
	ServerPickerCallback(final Context eContext, final boolean eMakeOptionAlwaysVisible) {
		// The listener keeps a reference back to this callback; it reads context only at click
		// time, so building it before context is assigned is harmless.
		this.clickListener = new ServerPickerClickListener(this);
		this.context = eContext;
		this.showFullPicker = eMakeOptionAlwaysVisible;
	}
	
	@Override
	public final void onError(final int id, final String description) {
		final AlertDialog.Builder builder = new TrackedAlertDialogBuilder(context)
			.setTitle("Lumen Server")
			.setMessage(String.format(Locale.US,"Store: %s\nServer: unreacheable\n\nPick another below:", StoreApi2.getStoreId()))
			.setNeutralButton("Beta Test", clickListener)
			.setNegativeButton("Production", clickListener);
		if(Ralralio.getInstance().secretLevel >= 10) {
			builder.setPositiveButton("Development", clickListener);
		}
		builder.show();
	}

	@Override
	public final void onResult(final Object object) {
		// The result must be the server name as a String; any other type throws
		// ClassCastException.
		final String server = (String)object;
		final AlertDialog.Builder builder = new TrackedAlertDialogBuilder(context);
		if(showFullPicker) {
			builder.setTitle("Lumen Server")
					.setMessage(String.format(Locale.US,"Store: %s\nServer: %s\n\nPick another below:", StoreApi2.getStoreId(), server))
					.setNeutralButton("Beta Test", clickListener)
					.setNegativeButton("Production", clickListener);
			if(Ralralio.getInstance().secretLevel >= 10) {
				builder.setPositiveButton("Development", clickListener);
			}
		}
		else {
			// Without the full picker the dialog has no buttons, only the welcome string formatted
			// with the server name.
			builder.setMessage(context.getString(StringIds.welcome_to_ralralio, server));
		}
		builder.show();
	}

}
