/*
 * Common interface for hiding navigation and reporting its height across platform versions.
 */
package com.ralralio.common.utility;

public interface SystemUiController {

	public void setNavigationHidden(boolean hidden);
	
	public int getNavigationBarHeight();
	
}
