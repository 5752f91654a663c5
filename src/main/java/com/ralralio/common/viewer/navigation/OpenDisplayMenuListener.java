/*
 * On click, swaps the menu holding the clicked view for PreferencesMenu through
 * NavigationHelper.switchToMenu with the stored navigator.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class OpenDisplayMenuListener implements View.OnClickListener {

  final ViewerSettingsAdapter owner;
  final BookNavigator navigator;

  OpenDisplayMenuListener(final ViewerSettingsAdapter owner,
      final BookNavigator navigator) {
    this.owner = owner;
    this.navigator = navigator;
  }

  @Override
  public final void onClick(final View view) {
    NavigationHelper.switchToMenu(this.navigator, view, PreferencesMenu.class);
  }

}
