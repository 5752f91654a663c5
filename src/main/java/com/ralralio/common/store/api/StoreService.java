package com.ralralio.common.store.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.io.HessianServiceException;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;

/**
 * The session (saved login, password and store id) and the Hessian proxies that speak to the
 * store server with it.
 */
public final class StoreService {

	/**
	 * Sends the session's credentials, prefixed login and password, as HTTP basic
	 * authorization with each call.
	 */
	static final class SessionProxyFactory extends HessianProxyFactory {
		SessionProxyFactory() {
			super(StoreService.class.getClassLoader());
		}

		@Override
		public String getBasicAuth() {
			Pair session = getCredentials();
			setUser(session.first != null ? getLoginPrefix() + session.first : null);
			setPassword((String) session.second);
			return super.getBasicAuth();
		}
	}

	private StoreService() {
	}

	/**
	 * Picks the store server URL from the "serverMode" preference, as StatService.getStatUrl does.
	 */
	static String getServerUrl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		String mode = prefs.getString("serverMode", Ralralio.getInstance().isDebuggable() ? "beta" : "");
		if (mode.equals("dev"))
			return Ralralio.getInstance().getString(StringIds.url_ralralio_server_dev);
		else if (mode.equals("beta"))
			return Ralralio.getInstance().getString(StringIds.url_ralralio_server_beta);
		else
			return Ralralio.getInstance().getString(StringIds.url_ralralio_server);
	}

	public static StoreApi createApi() {
		try {
			return (StoreApi) new SessionProxyFactory().create(StoreApi.class, getServerUrl(), StoreService.class.getClassLoader());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The saved [login, password] pair, both null when logged out.
	 */
	public static Pair getCredentials() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
		return new Pair(prefs.getString("Login.store", null), prefs.getString("Password.store", null));
	}

	public static String getLoginPrefix() {
		return Ralralio.getInstance().getString(StringIds.login_prefix);
	}

	/**
	 * The app's own store id, or else the one the server gave at login.
	 */
	public static String getStoreId() {
		String storeId = Ralralio.getInstance().getString(StringIds.app_storeid);
		if (storeId.isEmpty())
			storeId = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getString("StoreID.store", "");
		return storeId;
	}

	public static boolean isLoggedIn() {
		return getCredentials().first != null;
	}

	/**
	 * Null values clear the saved ones. A change of login is broadcast as Ralralio.USER_LOG_IN
	 * or Ralralio.USER_LOG_OUT.
	 */
	public static void saveCredentials(String login, String password, String storeId) {
		String previous = (String) getCredentials().first;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit();
		if (login == null || password == null)
			editor.remove("Login.store").remove("Password.store");
		else
			editor.putString("Login.store", login).putString("Password.store", password);
		if (storeId == null)
			editor.remove("StoreID.store");
		else
			editor.putString("StoreID.store", storeId);
		editor.commit();
		String current = (String) getCredentials().first;
		if (!TextUtils.equals(previous, current))
			LocalBroadcastManager.getInstance(Ralralio.getInstance()).sendBroadcast(
					new Intent(current != null ? "Ralralio.USER_LOG_IN" : "Ralralio.USER_LOG_OUT"));
	}

	/**
	 * Maps a failed call to its error: a server fault keeps the server's code and message, a
	 * network failure gives code 0 and anything else -1. The error is logged under the operation.
	 */
	public static RemoteError toRemoteError(String operation, Throwable t) {
		if (t instanceof UndeclaredThrowableException && t.getCause() != null)
			t = t.getCause();
		int code = -1;
		if (t instanceof HessianServiceException) {
			try {
				code = Integer.parseInt(((HessianServiceException) t).getCode());
			} catch (NumberFormatException e) {
			}
		} else {
			for (Throwable c = t; c != null; c = c.getCause())
				if (c instanceof IOException)
					code = 0;
		}
		String message = t.getMessage() != null ? t.getMessage() : t.toString();
		Log.w("Ralralio", operation + ": " + code + " " + message, t);
		return new RemoteError(code, message);
	}
}
