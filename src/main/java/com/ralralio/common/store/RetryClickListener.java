/*
 * Bound to the error panel's retry button; reloadAll refreshes the banner and force-reloads the
 * categories.
 */
package com.ralralio.common.store;

import android.view.View;

/** Reloads the page when clicked. */
final class RetryClickListener implements View.OnClickListener {
	final StoreFragment storeFragment;
	
	RetryClickListener(StoreFragment storeFragment) { this.storeFragment = storeFragment; }
	
	@Override public final void onClick(View v) { storeFragment.reloadAll(); }
}
