/*
 * Runs after registration succeeds. It announces the new account, then logs in with the same
 * credentials and chains to CreateAccountLoginCallback, which reaches the activity through this
 * object's activity field.
 */
package com.ralralio.common.store;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class CreateAccountCallback extends RemoteCallback {

    final CreateAccountActivity activity;
    final Map params;
    final boolean useEmail;

    CreateAccountCallback(CreateAccountActivity activity, Map params, boolean useEmail) {
        this.activity = activity;
        this.params = params;
        this.useEmail = useEmail;
    }

    @Override
    public final void onResult(Object result) {
        // The login name comes from email when email doubles as the login, matching what
        // CreateAccountClickListener sent.
        String login = (String) this.params.get(this.useEmail ? "email" : "login");
        AccountFragment.notifyNewAccount(this.activity.getString(StringIds.login_prefix) + login);
        StoreApi2.loginAccount(login, (String) this.params.get("password"), new CreateAccountLoginCallback(this));
    }
}
