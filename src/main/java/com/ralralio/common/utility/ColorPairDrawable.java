package com.ralralio.common.utility;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * List row background: the active colour while the row is checked (activated) or pressed, the
 * normal colour otherwise.
 */
public final class ColorPairDrawable extends StateListDrawable {

	public ColorPairDrawable(final int active, final int normal) {
		addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(active));
		addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(active));
		addState(new int[0], new ColorDrawable(normal));
	}
}
