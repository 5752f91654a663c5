/*
 * Receives the bind result for a StatConnection: on connect it stores the StatService from the
 * StatBinder and syncs the session if a document is set; on disconnect it clears the service.
 */
package com.ralralio.common.stat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StatServiceConnection implements ServiceConnection {
	final StatConnection owner;

	StatServiceConnection(StatConnection owner) {
		this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		StatService statService = ((StatBinder) service).service;

		owner.service = statService;

		if (owner.document != null)
			owner.syncSession();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		owner.service = null;
	}
}
