/*
 * Sets the activity's backPressedOnce flag back to false when run.
 */
package com.ralralio.common;

final class ResetFlagRunnable implements Runnable {

	final HSLActivity activity;


	ResetFlagRunnable(HSLActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		activity.backPressedOnce = false;
	}
}
