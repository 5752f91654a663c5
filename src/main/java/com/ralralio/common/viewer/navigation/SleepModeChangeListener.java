/*
 * Writes the checkbox state to "DisableSleepMode.viewer" in the default preferences on every
 * change; PreferencesMenuAdapter reads the same key, with a default of false, when it binds the
 * row.
 */
package com.ralralio.common.viewer.navigation;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class SleepModeChangeListener implements
    CompoundButton.OnCheckedChangeListener {

  final PreferencesMenuAdapter owner;

  SleepModeChangeListener(final PreferencesMenuAdapter owner) {
    this.owner = owner;
  }

  @Override
  public final void onCheckedChanged(final CompoundButton buttonView,
      final boolean isChecked) {
    final Editor prefs = PreferenceManager.getDefaultSharedPreferences(
        Ralralio.getInstance()).edit();
    prefs.putBoolean("DisableSleepMode.viewer", isChecked).commit();
  }

}
