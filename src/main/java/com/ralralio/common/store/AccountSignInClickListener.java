/*
 * Drives the account form's save button. Outside edit mode a click opens the form. Inside it, a
 * valid form either updates the logged-in user or registers a new one, and the callbacks handle
 * the follow-up login.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.BoolResources;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class AccountSignInClickListener implements View.OnClickListener
{
    final AccountFragment fragment;

    AccountSignInClickListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        if (this.fragment.editMode) {
            final AccountFragment fragment = this.fragment;
            // Invalid fields end the click with no request, and the form stays in edit mode.
            if (AccountFragment.validateFields(fragment.getActivity())) {
                final Map<String, Object> form = AccountFragment.collectAccountInfo(fragment.getActivity());
                final boolean boolean1 = fragment.getResources().getBoolean(BoolResources.email_as_login);
                if (StoreApi2.isLoggedIn()) {
                    StoreApi2.setUserInfo(form, new LoginCallback(fragment, form, boolean1));
                }
                else {
                    // With email_as_login set, the email value is also sent as the login name, so
                    // the new account's login equals its email.
                    if (boolean1) {
                        form.put("login", form.get("email"));
                    }
                    StoreApi2.registerUser(form, new AccountCreatedCallback(fragment, form, boolean1));
                }
            }
        }
        else {
            this.fragment.enterEditMode();
        }
    }
}
