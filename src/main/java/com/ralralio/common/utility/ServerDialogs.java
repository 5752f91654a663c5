/*
 * Entry point for the server picker: it asks the store API for the current server identity, and
 * the callback shows the dialog.
 */
package com.ralralio.common.utility;

import android.content.Context;

import com.ralralio.common.store.api.StoreApi2;

public final class ServerDialogs {

	public static void showServerPicker(final Context context, final boolean makeOptionAlwaysVisible) {
		StoreApi2.getServerIdentity(new ServerPickerCallback(context, makeOptionAlwaysVisible));
	}

}
