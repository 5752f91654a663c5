/*
 * Saves a checkbox's state as the DisableSleepMode.viewer boolean in default shared preferences on
 * every change, committing synchronously; PreferencesMenu reads the same key to set the box.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class DisableSleepModeListener2 implements CompoundButton.OnCheckedChangeListener {

  final PreferencesMenu menu;

  DisableSleepModeListener2(PreferencesMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
        .putBoolean("DisableSleepMode.viewer", checked).commit();
  }
}
