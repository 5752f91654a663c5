/*
 * Refreshes the owner's fragment once the remote call succeeds; the result value is not used.
 */
package com.ralralio.common.store;

import com.ralralio.common.store.api.RemoteCallback;

final class RefreshCallback extends RemoteCallback {
	final AccountCreatedCallback owner;

	RefreshCallback(AccountCreatedCallback owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(Object result) {
		owner.fragment.refresh();
	}
}
