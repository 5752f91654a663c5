/*
 * Reacts to a color scheme radio being checked: it unchecks every other radio the adapter tracks
 * and saves the chosen scheme name in default shared preferences.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.ralralio.common.Ralralio;
import com.ralralio.common.viewer.pageview.web.ColorScheme;

final class ColorSchemeCheckListener implements CompoundButton.OnCheckedChangeListener {
  final int index;
  final ColorScheme colorScheme;
  final ColorSchemeAdapter adapter;
  ColorSchemeCheckListener(ColorSchemeAdapter adapter, int index, ColorScheme colorScheme) {
    this.adapter = adapter;
    this.index = index;
    this.colorScheme = colorScheme;
  }

  @Override
  public final void onCheckedChanged(CompoundButton radio, boolean checked) {
    // Unchecking the other radios fires their listeners with checked false, which skip this block,
    // so the calls do not recurse.
    if (checked) {
      for (int i = 0; i < adapter.radioButtons.length; ++i) {
        RadioButton each = adapter.radioButtons[i];
        if (i != index) {
          if (each != null) {
            each.setChecked(false);
          }
        }
      }
      // commit writes synchronously, so the new scheme is stored before this handler returns.
      PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
          .putString("ColorScheme.epub.viewer", colorScheme.name).commit();
    }
  }
}
