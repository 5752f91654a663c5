/*
 * Posted 400 ms after search opens; hides the keyboard only if the search view still exists.
 */
package com.ralralio.common.store;

import com.ralralio.common.utility.ViewAnimationUtils;

final class SearchKeyboardHider implements Runnable {
	final StoreFragment fragment;

	SearchKeyboardHider(StoreFragment fragment) { this.fragment = fragment; }
	
	@Override public final void run() {
		if (fragment.searchView != null) ViewAnimationUtils.hideKeyboard(fragment.searchView);
	}
}
