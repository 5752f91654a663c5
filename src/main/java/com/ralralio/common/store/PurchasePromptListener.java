/*
 * Routes the login dialog's outcome: success fetches pending downloads, failure cancels the
 * caller's action, and choosing account creation completes it.
 */
package com.ralralio.common.store;

final class PurchasePromptListener implements StoreDialogListener {
	final PurchaseSyncChecker checker;

	PurchasePromptListener(PurchaseSyncChecker checker) {
		this.checker = checker;
	}
	
	@Override
	public void onLoginSuccess() {
		PurchaseSyncChecker.fetchDownloads(checker.callback);
	}
	
	@Override
	public void onLoginFailure() {
		checker.callback.onCancel();
	}
	
	@Override
	public void onCreateAccount() {
		checker.callback.onComplete();
	}
}
