/*
 * Decorates another support action-mode callback so the navigation drawer is locked closed while
 * an action mode is shown and unlocked when it ends. Every callback method forwards to the wrapped
 * callback; only create and destroy add the lock change, made before forwarding. A null
 * drawerLayout skips the lock step but still forwards.
 */
package com.ralralio.common;

import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Wrapper that adds drawer lock handling in an existing callback
 */
final class ActionModeCallbackWrapper implements android.support.v7.view.ActionMode.Callback {

	final HSLActivity activity;
	final android.support.v7.view.ActionMode.Callback callback;


	ActionModeCallbackWrapper(HSLActivity activity, android.support.v7.view.ActionMode.Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}


	@Override
	public final boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
		// drawerLayout can be null here, so locking is skipped rather than failing.
		if (activity.drawerLayout != null) {
			activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		// The wrapped callback's return value decides whether the action mode is created.
		return callback.onCreateActionMode(actionMode, menu);
	}


	@Override
	public final void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
		// Unlocking reverses the lock set by onCreateActionMode.
		if (activity.drawerLayout != null) {
			activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		callback.onDestroyActionMode(mode);
	}


	@Override
	public final boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
		return callback.onActionItemClicked(mode, item);
	}


	@Override
	public final boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		return callback.onPrepareActionMode(mode, menu);
	}
}
