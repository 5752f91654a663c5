/*
 * Click listener for a menu's close button that tells the BookNavigator to refresh its view.
 */
package com.ralralio.common.viewer.navigation;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	final BookNavigator navigator;

	CloseClickListener(BookNavigator navigator) {
		this.navigator = navigator;
	}
	
	@Override
	public void onClick(View sender) {
		this.navigator.refreshView();
	}
}
