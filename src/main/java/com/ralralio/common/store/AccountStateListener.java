/*
 * Reacts to store dialog events for the account fragment: account creation opens the edit form
 * unless it is already open, login success reloads the account, and login failure is ignored.
 */
package com.ralralio.common.store;

final class AccountStateListener implements StoreDialogListener
{
    final AccountFragment fragment;

    AccountStateListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCreateAccount() {
        if (!this.fragment.editMode) {
            this.fragment.enterEditMode();
        }
    }

    @Override
    public final void onLoginFailure() {
    }

    @Override
    public final void onLoginSuccess() {
        this.fragment.resetAccount();
        this.fragment.fetchAccountInfo();
        this.fragment.refreshPendingDownloads();
    }
}
