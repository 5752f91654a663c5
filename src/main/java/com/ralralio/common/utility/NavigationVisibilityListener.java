/*
 * Callback through which a system UI controller reports changes in navigation bar visibility.
 */
package com.ralralio.common.utility;

public interface NavigationVisibilityListener {
	
	public void onNavigationVisibilityChanged(boolean visible);

}
