/*
 * Click handler for a back button that asks NavigationHelper to switch the navigator's displayed
 * menu, for the clicked view, to PreferencesMenu.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class BackToPreferencesListener implements View.OnClickListener {
  final ColorSchemeAdapter adapter;
  final BookNavigator navigator;
  
  BackToPreferencesListener(ColorSchemeAdapter adapter, BookNavigator navigator) {
    this.adapter = adapter;
    this.navigator = navigator;
  }
  
  @Override
  public final void onClick(View view) {
    NavigationHelper.switchToMenu(navigator, view, PreferencesMenu.class);
  }
}
