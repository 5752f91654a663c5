/*
 * Makes the four hotspot radio rows act as one group and saves the chosen row's position as the
 * viewer's hotspot display setting.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralralio.common.Ralralio;

final class HotspotRadioListener implements CompoundButton.OnCheckedChangeListener {
	final HotspotDisplayAdapter owner;
	final int position;
	
	HotspotRadioListener(HotspotDisplayAdapter owner, int position) {
		this.owner = owner;
		this.position = position;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// Unchecking the other buttons fires their listeners with false, which this branch
		// ignores. Only the newly chosen row writes the preference.
		if (checked) {
			for (int i = 0; i < owner.radioButtons.length; i++) {
				RadioButton radio = owner.radioButtons[i];
				if (i != position && radio != null) radio.setChecked(false);
			}
			
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
				.putInt("HotspotDisplay.viewer", position)
				.commit();
		}
	}
}
