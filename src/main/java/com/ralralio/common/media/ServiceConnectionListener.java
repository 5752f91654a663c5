/*
 * Connects PlayerActivity to the decrypter service. On connection it takes the service from the
 * DecrypterBinder, stores it on the activity and loads the player with it. On disconnection it
 * clears the stored reference.
 */
package com.ralralio.common.media;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionListener implements ServiceConnection {

	final PlayerActivity activity;

	ServiceConnectionListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires the bound service's binder to be a DecrypterBinder.
		DecrypterBinder sb = (DecrypterBinder)service;
		activity.decrypterService = sb.service;
		activity.loadPlayer(activity.decrypterService, true);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.decrypterService = null;
	}
}
