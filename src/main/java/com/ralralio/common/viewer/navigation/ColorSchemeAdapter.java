/*
 * Lists every ColorScheme as a radio row, each row painted in its own scheme's background and text
 * colors. It keeps one RadioButton per position so a row click can check that row's radio.
 * Checking a radio runs a ColorSchemeCheckListener, which reads the same radioButtons array to
 * uncheck the other rows and then stores the chosen scheme name.
 */
package com.ralralio.common.viewer.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.viewer.pageview.web.ColorScheme;

final class ColorSchemeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  LayoutInflater inflater;
  /**
   * Radio currently shown at each position, indexed by position; a slot is null until that row is
   * bound or after its view is recycled to another position. Sized from getCount on the first
   * getView.
   */
  RadioButton[] radioButtons;
  
  ColorSchemeAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }
  
  @Override
  public final int getCount() {
    return ColorScheme.getSchemes().length;
  }

  @Override
  public final Object getItem(int index) {
    return ColorScheme.getSchemes()[index];
  }

  @Override
  public final long getItemId(int index) {
    return index;
  }
  
  @Override
  public final View getView(final int position, View view, ViewGroup parent) {
    if (radioButtons == null) {
      radioButtons = new RadioButton[getCount()];
    }
    if (view == null) {
      view = inflater.inflate(LayoutIds.pref_item_radio, parent, false);
    }
    TextView labelView = (TextView) view.findViewById(ViewIds.label_title);
    RadioButton radio = (RadioButton) view.findViewById(ViewIds.radio);
    radio.setFocusable(false);

    // See if the returned view was already in-use (and remove from array)
    for (int i = 0; i < radioButtons.length; ++i) {
      if (radioButtons[i] == radio) {
        radioButtons[i] = null;
      }
    }
    // Example: a recycled view last shown at position 2 is reused for position 9; the loop above
    // clears slot 2, so only slot 9 refers to that radio.
    radioButtons[position] = radio;

    ColorScheme selected = ColorScheme.getSelected();
    ColorScheme scheme = ColorScheme.getSchemes()[position];
    labelView.setText(scheme.label);
    // Listener detached before setChecked so restoring the saved state does not fire a stale
    // listener that would uncheck other rows and rewrite the preference.
    radio.setOnCheckedChangeListener(null);
    radio.setChecked(selected == scheme);
    radio.setOnCheckedChangeListener(new ColorSchemeCheckListener(this, position, scheme));

    view.setBackgroundColor(scheme.backgroundColor);
    labelView.setTextColor(scheme.textColor);
    return view;
  }
  
  @Override
  public final void onItemClick(AdapterView adapter, View view, int position, long id) {
    // The slot is null when the clicked row has no bound radio, and then the click does nothing.
    RadioButton radio = radioButtons[position];
    if (radio != null) {
      radio.setChecked(true);
    }
  }
}
