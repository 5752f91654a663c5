/*
 * Handles the account dialog's disconnect button: it calls StoreApi2.loginAccount with null
 * values, then, only when the network is available, opens a new login dialog whose outcome goes to
 * LoginStateListener.
 */
package com.ralralio.common;

import android.content.DialogInterface;

import com.ralralio.common.store.LoginDialogHelper;
import com.ralralio.common.store.api.StoreApi2;

final class LogoutClickListener implements DialogInterface.OnClickListener {

	final DrawerItemClickListener parent;


	LogoutClickListener(DrawerItemClickListener parent) {
		this.parent = parent;
	}


	@Override
    public final void onClick(DialogInterface dialog, int which) {
		StoreApi2.loginAccount(null, null, null);
		if (Ralralio.getInstance().isNetworkAvailable()) {
			HSLActivity activity = parent.activity;
			LoginDialogHelper helper = new LoginDialogHelper(activity);
			helper.listener = new LoginStateListener(activity);
			helper.login();
		}
	}
}
