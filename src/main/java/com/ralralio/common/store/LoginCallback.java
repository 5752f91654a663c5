/*
 * After a user info update succeeds, logs in again with the saved form's credentials. The login
 * name is the email when useEmail is set, and otherwise the login field.
 */
package com.ralralio.common.store;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class LoginCallback extends RemoteCallback
{
    final AccountFragment fragment;
    final Map map;
    final boolean useEmail;

    LoginCallback(final AccountFragment fragment, final Map map, final boolean useEmail) {
        this.fragment = fragment;
        this.map = map;
        this.useEmail = useEmail;
    }

    @Override
    public final void onResult(final Object o) {
        final String s = (String)this.map.get(this.useEmail ? "email" : "login");
        // The notice is the login_prefix string followed by the chosen name.
        AccountFragment.notifyAccountModified(this.fragment.getString(StringIds.login_prefix) + s);
        StoreApi2.loginAccount(s, (String)this.map.get("password"), new LoginSuccessCallback(this));
    }
}
