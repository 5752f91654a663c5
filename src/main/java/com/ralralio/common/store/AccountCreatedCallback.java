/*
 * Handles a successful account-creation reply. It reads the new credentials back out of the
 * request parameters and announces the account with the login prefix. It then shows a short toast
 * and logs in with the same credentials, passing a RefreshCallback that wraps this callback.
 */
package com.ralralio.common.store;

import android.widget.Toast;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class AccountCreatedCallback extends RemoteCallback {
   final AccountFragment fragment;
   final Map params;
   final boolean useEmailLogin;
   
   AccountCreatedCallback(AccountFragment aFragment, Map aParams, boolean aUseEmailLogin) {
      fragment = aFragment;
      params = aParams;
      useEmailLogin = aUseEmailLogin;
   }
   
   @Override
   public void onResult(Object result) {
      // The identifier is read under the key the account was created with: "email" when email
      // login is used, otherwise "login".
      String loginKey = useEmailLogin ? "email" : "login";
      String login = (String) params.get(loginKey);
      String password = (String) params.get("password");
      AccountFragment.notifyNewAccount(fragment.getString(StringIds.login_prefix) + login);
      Toast.makeText(
            fragment.getActivity(), StringIds.account_created, 
            Toast.LENGTH_SHORT).show();
      StoreApi2.loginAccount(login, password, new RefreshCallback(this));
   }
}
