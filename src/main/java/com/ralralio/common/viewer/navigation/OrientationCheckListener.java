/*
 * When one orientation option is checked, unchecks the other radio buttons the adapter tracks and
 * saves the option's index as the "ReadOrientation.viewer" preference.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralralio.common.Ralralio;

/** Listens for the check of the option represented by this instance's checkbox. */
final class OrientationCheckListener implements CompoundButton.OnCheckedChangeListener {
	final OrientationMenuAdapter adapter;
	final int index;
	
	OrientationCheckListener(OrientationMenuAdapter adapter, int index) {
		this.adapter = adapter;
		this.index = index;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The other buttons fire this listener with isChecked false when they are unchecked, which
		// writes nothing.
		if (isChecked) {
			for (int i=0; i < this.adapter.radioButtons.length; i++) {
				RadioButton radio = this.adapter.radioButtons[i];
				// Null slots belong to rows not bound yet, or whose button was reused for another
				// row.
				if (i != this.index && radio != null) radio.setChecked(false);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
			prefs.edit().putInt("ReadOrientation.viewer", this.index).commit();
		}
	}
}
