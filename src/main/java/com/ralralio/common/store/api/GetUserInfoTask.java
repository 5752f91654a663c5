/*
 * Fetches the current user's info and removes the login prefix that StoreApi2.registerUser and
 * setUserInfo put in front of login and email, so callers see the names as typed.
 */
package com.ralralio.common.store.api;

import java.util.Map;

final class GetUserInfoTask extends RemoteRequest {
	GetUserInfoTask(RemoteCallback rc) {
		super(rc);
	}
	
	@Override
	protected final Object invoke(StoreApi api) {
		Map ui = api.getUserInfo();
		String pre = StoreService.getLoginPrefix();
		// An empty prefix means nothing was added, so the map is returned as the server sent it.
		if (!pre.isEmpty()) {
			String login = (String) ui.get("login");
			// Only a value that starts with the prefix is cut, e.g. with prefix "p_" the login
			// "p_jane" becomes "jane" while "jane" stays as is.
			if (login != null && login.startsWith(pre))
				ui.put("login", login.substring(pre.length()));
			String email = (String) ui.get("email");
			if (email != null && email.startsWith(pre))
				ui.put("email",email.substring(pre.length()));
		}
		return ui;
	}
}
