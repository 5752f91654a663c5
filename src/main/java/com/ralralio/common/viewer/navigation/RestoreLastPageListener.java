/*
 * Stores the inverse of the open-first-page checkbox as the restore-last-page preference, matching
 * the inversion PreferencesAdapter applies when it sets the box. Checking the box therefore turns
 * restoring off.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class RestoreLastPageListener implements CompoundButton.OnCheckedChangeListener {
	final PreferencesAdapter owner;
	
	RestoreLastPageListener(PreferencesAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
			.putBoolean("RestoreLastPage.viewer", !checked)
			.commit();
	}
}
