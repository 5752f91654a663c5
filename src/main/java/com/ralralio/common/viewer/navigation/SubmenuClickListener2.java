/*
 * Back-button listener for the orientation menu: it replaces the shown menu with the one built by
 * the adapter's menuClass. The search for the ViewAnimator starts from the clicked button.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class SubmenuClickListener2 implements View.OnClickListener {
	final OrientationMenuAdapter adapter;
	final BookNavigator navigator;
	
	SubmenuClickListener2(OrientationMenuAdapter adapter, BookNavigator navigator) {
		this.adapter = adapter;
		this.navigator = navigator;
	}
	
	@Override
	public void onClick(View sender) {
		NavigationHelper.switchToMenu(this.navigator, sender, this.adapter.menuClass);
	}
}
