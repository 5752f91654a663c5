/*
 * Reads the integer hotspot_display resource from the application's resources through the Ralralio
 * singleton.
 */
package com.ralralio.common.utility;

import android.content.res.Resources;

import com.ralralio.common.IntegerIds;
import com.ralralio.common.Ralralio;

public final class HotspotDisplay {
	
	public static int getHotspotDisplay() {
		final Resources res = Ralralio.getInstance().getResources();
		final int result = res.getInteger(IntegerIds.hotspot_display);
		return result;
	}
}
