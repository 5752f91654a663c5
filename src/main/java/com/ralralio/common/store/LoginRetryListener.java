/*
 * Resumes a price choice after a login prompt. Only a successful login reopens the price dialog;
 * creating an account or a failed login does nothing.
 */
package com.ralralio.common.store;

import android.view.View;

final class LoginRetryListener implements StoreDialogListener {

    final PriceChoiceClickListener parent;
    final View view;

    LoginRetryListener(PriceChoiceClickListener parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public final void onCreateAccount() {
    }

    @Override
    public final void onLoginFailure() {
    }

    @Override
    public final void onLoginSuccess() {
        this.parent.showPriceDialog();
    }
}
