/*
 * Click handler for a submenu's back button that returns the navigator's menu area to the
 * top-level preferences list through NavigationHelper.switchToMenu.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final HotspotDisplayAdapter owner;
	final BookNavigator navigator;
	
	BackClickListener(HotspotDisplayAdapter owner, BookNavigator navigator) {
		this.owner = owner;
		this.navigator = navigator;
	}
	
	@Override
	public final void onClick(View v) {
		NavigationHelper.switchToMenu(navigator, v, PreferencesAdapter.class);
	}
}
