/*
 * Click handler that replaces the menu around the clicked view with PreferencesMenu by way of
 * NavigationHelper.switchToMenu and the stored navigator.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class OpenFontMenuListener implements View.OnClickListener {

  final FontFaceAdapter owner;
  final BookNavigator navigator;

  OpenFontMenuListener(final FontFaceAdapter owner,
      final BookNavigator navigator) {
    this.owner = owner;
    this.navigator = navigator;
  }

  @Override
  public final void onClick(final View view) {
    NavigationHelper.switchToMenu(this.navigator, view, PreferencesMenu.class);
  }

}
