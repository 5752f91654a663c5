/*
 * Saves the inverse of a checkbox's state to RestoreLastPage.viewer because the box asks to open
 * at the first page; for example, checking it stores false.
 */
package com.ralralio.common.viewer.navigation;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.ralralio.common.Ralralio;

final class RestoreLastPageListener2 implements CompoundButton.OnCheckedChangeListener {

  final PreferencesMenu menu;

  RestoreLastPageListener2(PreferencesMenu menu) {
    this.menu = menu;
  }
  
  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    // Checked means the last page should NOT be restored
    PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
        .putBoolean("RestoreLastPage.viewer", !checked).commit();
  }
}
