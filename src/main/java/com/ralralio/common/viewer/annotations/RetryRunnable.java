/*
 * Deferred call back into attach, posted while no visible page is ready. It passes the attempt
 * count plus one, so attach gives up and reports onFinished after ten retries.
 */
package com.ralralio.common.viewer.annotations;

import android.app.Activity;

import com.ralralio.common.viewer.navigation.PageNavigation;

final class RetryRunnable implements Runnable {
	final HandDrawMenu owner;
	final Activity activity;
	final PageNavigation navigator;
	final int attempt;

	RetryRunnable(HandDrawMenu owner, Activity activity, PageNavigation navigator, int attempt) {
		this.owner = owner;
		this.activity = activity;
		this.navigator = navigator;
		this.attempt = attempt;
	}

	@Override
	public final void run() {
		HandDrawMenu instance = owner;
		Activity activity = this.activity;
		PageNavigation navigator = this.navigator;
		int attempt = this.attempt;
		instance.attach(activity, navigator, attempt + 1);
	}
}
