/*
 * Lists the four link-highlight choices as radio rows: none, color, animated and animated once. It
 * keeps a table of the radio button currently shown for each row, so HotspotRadioListener can
 * uncheck the others when one is chosen. The choice is stored as its row position, under the
 * preference key that both classes use.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.HotspotDisplay;

final class HotspotDisplayAdapter extends BaseAdapter {
	LayoutInflater inflater;
	/**
	 * One slot per row position. A slot is null until its row is bound, or after its button has
	 * been reused for another row.
	 */
	RadioButton[] radioButtons = new RadioButton[4];
	
	public HotspotDisplayAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	@Override
	public final int getCount() {
		return radioButtons.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(LayoutIds.pref_item_radio, parent, false);
		}
		
		TextView label = (TextView) view.findViewById(ViewIds.label_title);
		// Falls back to HotspotDisplay's own value when nothing has been saved yet.
		int hotspotDisplay = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
			.getInt("HotspotDisplay.viewer", HotspotDisplay.getHotspotDisplay());
		
		int text = StringIds.none;
		switch (position) {
			case 1:
				text = StringIds.color;
				break;
			case 2:
				text = StringIds.animated;
				break;
			case 3:
				text = StringIds.animated_once;
				break;
		}
		label.setText(text);
		
		// A recycled row may still be registered under its old position
		RadioButton radio = (RadioButton) view.findViewById(ViewIds.radio);
		for (int i = 0; i < radioButtons.length; i++) {
			if (radioButtons[i] == radio) {
				radioButtons[i] = null;
			}
		}
		// For example, a button that was in slot 0 and is now bound at position 3 has slot 0
		// cleared and is stored in slot 3.
		radioButtons[position] = radio;
		
		// The listener is detached first so that setChecked does not save the preference while the
		// row is only being bound.
		radio.setOnCheckedChangeListener(null);
		radio.setChecked((hotspotDisplay == position));
		radio.setOnCheckedChangeListener(new HotspotRadioListener(this, position));
		return view;
	}
}
