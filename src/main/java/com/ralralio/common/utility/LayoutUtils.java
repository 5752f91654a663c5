package com.ralralio.common.utility;

import android.view.View;

public final class LayoutUtils {

	/**
	 * Takes the focus from whatever view under the given one holds it, closing its keyboard.
	 */
	public static void clearFocus(final View view) {
		final View focused = view.findFocus();
		if (focused != null) {
			ViewAnimationUtils.hideKeyboard(focused);
			focused.clearFocus();
		}
	}
}
