/*
 * Saves the prioritize-link checkbox into default shared preferences on every change, under the
 * key PreferencesAdapter reads when it binds that row.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class PrioritizeLinkListener implements CompoundButton.OnCheckedChangeListener {
	final PreferencesAdapter owner;
	
	PrioritizeLinkListener(PreferencesAdapter owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
			.putBoolean("PrioritizeLink.viewer", checked)
			.commit();
	}
}
