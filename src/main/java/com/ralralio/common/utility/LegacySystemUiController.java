/*
 * Fallback controller used on older platforms, or when hiding is not requested: it only switches
 * low-profile mode on or off and reports no navigation bar height.
 */
package com.ralralio.common.utility;

import android.view.View;
import android.view.Window;

final class LegacySystemUiController implements SystemUiController {
	
	final Window window;
	
	LegacySystemUiController(final Window window) {
		this.window = window;
	}
	
	@Override
	public final void setNavigationHidden(final boolean hidden) {
		if(hidden) {
			// setSystemUiFlags does nothing below Honeycomb, so on those versions this call has no
			// effect.
			SystemUi.setSystemUiFlags(window.getDecorView(), View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else {
			SystemUi.setSystemUiFlags(window.getDecorView(), View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	@Override
	public final int getNavigationBarHeight() {
		return 0;
	}

}
