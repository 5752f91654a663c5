/*
 * Shows the four reading-orientation choices as radio rows in a ListView and builds the
 * surrounding menu. Each bound row's RadioButton is tracked by index so that an
 * OrientationCheckListener can uncheck the others and a row click can check its own button. The
 * back button returns to the menu built by menuClass.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;

final class OrientationMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/** Just for back navigation */
	Class menuClass;
	LayoutInflater inflater;
	/**
	 * Indexed by row position; a slot is null until that row is bound.
	 */
	RadioButton[] radioButtons;

	/** @param factory Just for back navigation. */
	public OrientationMenuAdapter(Class factory, LayoutInflater inflater) {
		this.menuClass = factory;
		this.inflater = inflater;
	}
	
	public final View createView(BookNavigator navigator, ViewGroup parent) {
		View view = this.inflater.inflate(LayoutIds.preferences_menu, parent, false);
		NavigationHelper.bindCloseButton(navigator, view);
		((TextView) view.findViewById(ViewIds.label_title)).setText(StringIds.reading_orientation);
		view.findViewById(ViewIds.button_back).setOnClickListener(new SubmenuClickListener2(this, navigator)
		);
		ListView content = (ListView) view.findViewById(ViewIds.list_content);
		content.setAdapter(this);
		content.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public int getCount() {
		// Must match the length of radioButtons and of the labels array in getView.
		return 4;
	}
	
	@Override
	public Object getItem(int index) {
		return null;
	}
	
	@Override
	public long getItemId(int index) {
		return (long) index;
	}
	
	@Override
	public View getView(final int index, View oldView, ViewGroup parent) {
		boolean defaultChecked = false;
		if (this.radioButtons == null) this.radioButtons = new RadioButton[4];
		View resultView;
		if (oldView == null) {
			resultView = this.inflater.inflate(LayoutIds.pref_item_radio, parent, false);
		} else {
			resultView = oldView;
		}
		TextView titleView = (TextView) resultView.findViewById(ViewIds.label_title);
		RadioButton radio = (RadioButton) resultView.findViewById(com.ralralio.common.ViewIds.radio);
		// Left unfocusable so the ListView still receives row clicks and onItemClick runs.
		radio.setFocusable(false);
		// A recycled view brings its old radio button; clearing its former slot keeps each button
		// under one index only.
		for (int i=0; i < this.radioButtons.length; i++)
			if (this.radioButtons[i] == radio)
				this.radioButtons[i] = null;
		this.radioButtons[index] = radio;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		// The default of 2 selects the follow_device label.
		int readOrientation = prefs.getInt("ReadOrientation.viewer", 2);
		
		int[] labels = new int[] { StringIds.portrait, StringIds.landscape, StringIds.follow_device, StringIds.show_lock };
		titleView.setText(labels[index]);
		// The listener is removed first so that setting the saved state while binding neither
		// rewrites the preference nor unchecks other rows.
		radio.setOnCheckedChangeListener(null);
		radio.setChecked((readOrientation == index) ? true : defaultChecked);
		CompoundButton.OnCheckedChangeListener callback = new OrientationCheckListener(this, index);
		radio.setOnCheckedChangeListener(callback);
		return resultView;
	}

	@Override
	public void onItemClick(AdapterView adapter, View clicked, int index, long id) {
		// Checking the button triggers its OrientationCheckListener, which saves the choice.
		RadioButton target = this.radioButtons[index];
		if (target != null)
			target.setChecked(true);
	}
}
