/*
 * Serves three settings rows: a checkbox for justifying paragraphs, a page margin slider and a
 * line spacing slider. Each bind reads the current value from the default preferences and attaches
 * a listener that writes changes back. The checkbox writes on every change, the sliders only when
 * a drag ends.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;

final class ViewerSettingsAdapter extends BaseAdapter {

  LayoutInflater inflater;

  ViewerSettingsAdapter(final LayoutInflater inflater) {
    this.inflater = inflater;
  }

  @Override
  public final int getCount() {
    return 3;
  }

  @Override
  public final Object getItem(final int pos) {
    return null;
  }

  @Override
  public final long getItemId(final int pos) {
    return pos;
  }

  @Override
  public final int getItemViewType(final int pos) {
    // Row 0 and any position out of range use the checkbox layout; rows 1 and 2 use the slider
    // layout.
    switch (pos) {
    case 0:
    default:
      return 0;
    case 1:
    case 2:
      return 1;
    }
  }

  @Override
  public final View getView(final int pos, final View reuse,
      final ViewGroup parent) {
    View item = reuse;
    if (item == null) {
      item = this.inflater.inflate((getItemViewType(pos) == 0) ?
          LayoutIds.pref_item_checkable : LayoutIds.pref_item_slider, null);
    }

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
    final TextView label = (TextView) item.findViewById(ViewIds.label_title);
    switch (pos) {
    case 0: {
      label.setText(StringIds.justify_paragraphs);
      final CheckBox pref = (CheckBox) item.findViewById(ViewIds.checkbox);
      // Clearing the listener first stops setChecked from saving the value it just loaded.
      pref.setOnCheckedChangeListener(null);
      pref.setChecked(prefs.getBoolean("TextJustify.epub.viewer", false));
      pref.setOnCheckedChangeListener(new TextJustifyChangeListener(this));
      break;
    }
    case 1: {
      label.setText(StringIds.margin);
      // The margin is stored as the raw progress, from 0 to 160, with 80 when unset.
      final int margin = prefs.getInt("PageMargin.epub.viewer", 80);
      final SeekBar pref = (SeekBar) item.findViewById(ViewIds.seekbar);
      pref.setMax(160);
      pref.setProgress(margin);
      pref.setOnSeekBarChangeListener(new PageMarginSeekListener(this));
      break;
    }
    case 2: {
      label.setText(StringIds.line_spacing);
      final float spacing = prefs.getFloat("LineSpacing.epub.viewer", 1.2f);
      final SeekBar pref = (SeekBar) item.findViewById(ViewIds.seekbar);
      // Progress is the spacing above 0.8 in steps of 0.1.
      pref.setMax(Math.round(22.0f));
      // Example: the default 1.2 gives round(12 - 8) = 4; rounding absorbs float error in spacing
      // * 10.
      pref.setProgress(Math.round(spacing * 10.0f - 8.0f));
      pref.setOnSeekBarChangeListener(new LineSpacingSeekListener(this));
      break;
    }
    }
    return item;
  }

  @Override
  public final int getViewTypeCount() {
    return 2;
  }

}
