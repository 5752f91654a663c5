/*
 * Handles the create-account button: it validates the form, collects its fields and sends a
 * registration request whose result goes to CreateAccountCallback.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.BoolResources;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class CreateAccountClickListener implements View.OnClickListener {

    final CreateAccountActivity activity;

    CreateAccountClickListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CreateAccountActivity activity = this.activity;
        // Nothing is sent when validation fails.
        if (AccountFragment.validateFields(activity)) {
            boolean emailAsLogin = activity.getResources().getBoolean(BoolResources.email_as_login);
            Map params = AccountFragment.collectAccountInfo(activity);
            if (emailAsLogin) {
                // When email doubles as the login, the login key is overwritten with the email, so
                // the request carries both.
                params.put("login", params.get("email"));
            }
            StoreApi2.registerUser(params, new CreateAccountCallback(activity, params, emailAsLogin));
        }
    }
}
