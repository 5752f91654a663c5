/*
 * Lists the names from FontFaces as radio rows, each label drawn in its own typeface, and checks
 * the row whose name equals the stored FontFace.epub.viewer preference, or serif when unset. Like
 * ColorSchemeAdapter it tracks one radio per position, and each radio gets a
 * FontFaceChangeListener bound to its position and name.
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
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.FontFaces;

final class FontFaceAdapter extends BaseAdapter {
  
  /**
   * Fetched once when the adapter is created; getCount, getItem and getView all index this same
   * array.
   */
  String[] fontFaces = FontFaces.getNames();
  
  LayoutInflater inflater;
  RadioButton[] radioButtons;
  
  FontFaceAdapter(LayoutInflater inflater) {
    this.inflater = inflater;
  }
  
  @Override
  public final int getCount() {
    return fontFaces.length;
  }

  @Override
  public final Object getItem(int index) {
    return fontFaces[index];
  }

  @Override
  public final long getItemId(int index) {
    return index;
  }
  
  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    if (radioButtons == null) {
      radioButtons = new RadioButton[fontFaces.length];
    }
    if (view == null) {
      view = inflater.inflate(LayoutIds.pref_item_radio, parent, false);
    }
    TextView labelView = (TextView) view.findViewById(ViewIds.label_title);
    // Read on every bind, so a row redrawn after a change shows the latest saved font as checked.
    String fontFace =
        PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
            .getString("FontFace.epub.viewer", "serif");
    String itemFont = fontFaces[position];
    labelView.setText(itemFont);
    labelView.setTypeface(FontFaces.getTypeface(itemFont));

    RadioButton radio = (RadioButton) view.findViewById(ViewIds.radio);
    // See if the returned view was already in-use (and remove from array)
    for (int i = 0; i < radioButtons.length; ++i) {
      if (radioButtons[i] == radio) {
        radioButtons[i] = null;
      }
    }
    radioButtons[position] = radio;
    // Detached before setChecked so restoring the saved state does not trigger the listener left
    // from the row this view showed before.
    radio.setOnCheckedChangeListener(null);
    radio.setChecked(itemFont.equals(fontFace));
    // A fresh listener per bind ties the radio to its current position and font name.
    radio.setOnCheckedChangeListener(new FontFaceChangeListener(this, position, itemFont));
    return view;
  }
}
