/*
 * Listens to the login dialog opened after logout. Success and account creation do nothing; a
 * failure closes the activity only when the login_type integer resource equals 2.
 */
package com.ralralio.common;

import com.ralralio.common.store.StoreDialogListener;

final class LoginStateListener implements StoreDialogListener {

	final HSLActivity activity;


	LoginStateListener(HSLActivity activity) {
		this.activity = activity;
	}


	@Override
    public final void onLoginSuccess() {
	}


	@Override
    public final void onLoginFailure() {
		Ralralio ralralio = Ralralio.getInstance();
		if (ralralio.getResources().getInteger(IntegerIds.login_type) == 2) {
			activity.finish();
		}
	}


	@Override
    public final void onCreateAccount() {
	}
}
