package com.ralralio.common;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Wrapper that adds drawer lock handling in an existing callback
 */
final class ActionModeCallbackWrapper implements android.support.v7.c.b {

	final HSLActivity activity;
	final android.support.v7.c.b callback;


	ActionModeCallbackWrapper(HSLActivity activity, android.support.v7.c.b callback) {
		this.activity = activity;
		this.callback = callback;
	}


	@Override
	public final boolean a(android.support.v7.c.a actionMode, Menu menu) {
		// drawerLayout may be null, so the lock calls are guarded. The wrapped callback always
		// runs either way.
		if (activity.drawerLayout != null) {
			activity.drawerLayout.setDrawerLockMode(1); // locked closed
		}
		return callback.a(actionMode, menu);
	}


	@Override
	public final void a(android.support.v7.c.a mode) {
		// Lock mode 0 reverses the mode-1 lock set by the other a overload.
		if (activity.drawerLayout != null) {
			activity.drawerLayout.setDrawerLockMode(0); // unlocked
		}
		callback.a(mode);
	}


	@Override
	public final boolean a(android.support.v7.c.a mode, MenuItem item) {
		return callback.a(mode, item);
	}


	@Override
	public final boolean b(android.support.v7.c.a mode, Menu menu) {
		return callback.b(mode, menu);
	}
}
