/*
 * Delayed reload from StoreFragment.onResume; clearing reloadTask first stops onPause from
 * cancelling an already-run task.
 */
package com.ralralio.common.store;

final class ReloadTask implements Runnable {
	final StoreFragment fragment;
	
	ReloadTask(StoreFragment fragment) { this.fragment = fragment; }
	
	@Override public final void run() {
		fragment.reloadTask = null;
		/* Only reload while the view exists */
		if (fragment.isViewReady()) fragment.refreshCategories(false, false);
	}
}
