/*
 * Maps a picker button to a serverMode preference: negative to release, neutral to beta, positive
 * to dev. It then restarts the store session and queries the server identity again, reporting the
 * result through ConnectionChangeCallback.
 */
package com.ralralio.common.utility;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.StoreApi2;

final class ServerPickerClickListener implements DialogInterface.OnClickListener {
	
	final ServerPickerCallback owner;
	
	ServerPickerClickListener(final ServerPickerCallback eOwner) {
		this.owner = eOwner;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if(which == DialogInterface.BUTTON_NEGATIVE) {
			// commit writes synchronously, so the new mode is stored before initSession is called.
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putString("serverMode", "release").commit();
		}
		else if(which == DialogInterface.BUTTON_NEUTRAL) {
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putString("serverMode", "beta").commit();
		}
		else if(which == DialogInterface.BUTTON_POSITIVE) {
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putString("serverMode", "dev").commit();
		}
		// This runs for any which value; an unrecognised button leaves the stored mode unchanged
		// but still reconnects.
		StoreApi2.initSession();
		StoreApi2.getServerIdentity(new ConnectionChangeCallback(this));
	}

}
