/*
 * Handles taps on the library banner. While the network is available, it opens AccountActivity
 * when the embedded store type is 0 and StoreActivity otherwise. Offline the tap does nothing.
 * LibraryFragment attaches it only when the store type is not 0 or the store is shared, so the
 * AccountActivity branch serves the shared-store case.
 */
package com.ralralio.common.library;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.ralralio.common.IntegerIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.store.AccountActivity;
import com.ralralio.common.store.StoreActivity;

final class StoreOpenClickListener implements View.OnClickListener {
	final LibraryFragment fragment;

	StoreOpenClickListener(final LibraryFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public final void onClick(final View v) {
        if (Ralralio.getInstance().isNetworkAvailable()) {
    		Ralralio app = Ralralio.getInstance();
    		Activity activity = fragment.getActivity();
    		Resources res = app.getResources();
    		if (res.getInteger(IntegerIds.embedded_store_type) == 0) {
    			activity.startActivity(new Intent(activity, AccountActivity.class));
    		} else {
    			activity.startActivity(new Intent(activity, StoreActivity.class));
    		}
        }
	}
}
