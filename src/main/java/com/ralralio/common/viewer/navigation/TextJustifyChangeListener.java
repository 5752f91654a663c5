/*
 * Saves every change of the justify checkbox under "TextJustify.epub.viewer" in the default
 * preferences; ViewerSettingsAdapter reads that key, false when unset, to set the box on each
 * bind.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class TextJustifyChangeListener implements CompoundButton.OnCheckedChangeListener {

  final ViewerSettingsAdapter owner;

  TextJustifyChangeListener(final ViewerSettingsAdapter owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onCheckedChanged(final CompoundButton buttonView,
      final boolean isChecked) {
    final Editor prefs = PreferenceManager.getDefaultSharedPreferences(
        Ralralio.getInstance()).edit();
    prefs.putBoolean("TextJustify.epub.viewer", isChecked).commit();
  }

}
