package com.ralralio.common.utility;

import android.graphics.drawable.ColorDrawable;

/**
 * Background of the highlighted list row, which the adapters set on that row alone, so it paints
 * the active colour in every state. The normal colour is the list's own, which the other rows
 * show through.
 */
public final class ColorPairDrawable extends ColorDrawable {

	public ColorPairDrawable(final int active, final int normal) {
		super(active);
	}
}
