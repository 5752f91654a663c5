/*
 * Receives the user-info reply requested by DrawerAdapter.getView and writes it into the
 * activity's shared account fields and the drawer's text views. onResult stores first and last
 * name and shows them joined by a space.
 */
package com.ralralio.common;

import android.widget.TextView;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

// Callback used to set the valid Account value when request has ended
final class AccountInfoCallback extends RemoteCallback {

	final DrawerAdapter adapter;
	final TextView accountNameView;
	final TextView emailView;


	AccountInfoCallback(DrawerAdapter adapter, TextView accountNameView, TextView emailView) {
		this.adapter = adapter;
		this.accountNameView = accountNameView;
		this.emailView = emailView;
	}


	@Override
    public final void onError(int errorCode, String errorMessage) {
		// Clearing storeTag makes the next DrawerAdapter.getView request account info again; the
		// email view is then set from this null value.
		adapter.activity.storeTag = null;
		emailView.setText(adapter.activity.storeTag);
	}


	@SuppressWarnings("unchecked")
	@Override
    public final void onResult(Object result) {
		Map<String, Object> map = (Map<String, Object>) result;
		adapter.activity.accountTag = (String) map.get("first_name");
		adapter.activity.purchasesTag = (String) map.get("last_name");
		accountNameView.setText(adapter.activity.accountTag + " " + adapter.activity.purchasesTag);
	}
}
