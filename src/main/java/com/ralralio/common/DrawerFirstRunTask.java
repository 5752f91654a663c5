/*
 * Opens the navigation drawer from the start edge, then synchronously commits HadDrawer = true to
 * the default shared preferences.
 */
package com.ralralio.common;

import android.preference.PreferenceManager;

final class DrawerFirstRunTask implements Runnable {

	final HSLActivity activity;


	DrawerFirstRunTask(HSLActivity activity) {
		this.activity = activity;
	}


	@Override
    public final void run() {
		activity.drawerLayout.openDrawer(android.support.v4.view.GravityCompat.START);
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
			.edit().putBoolean("HadDrawer", true).commit();
	}
}
