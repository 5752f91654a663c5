package com.ralralio.common.store.api;

import android.util.Pair;

import com.ralralio.common.BoolResources;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.utility.DeviceUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous front end to the store service.
 * <p>
 * Each remote method is run as a task on a small thread pool, and its
 * outcome is reported to the given RemoteCallback.
 */
public final class StoreApi2 {

	static ExecutorService executor = newExecutor();
	
	static ExecutorService newExecutor() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor (5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue()); 
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
	
	static ThreadLocal sessionHolder = new SessionThreadLocal();

	/**
	 * Get the current session's [login,password] pair.
	 */
	public static Pair getSessionPair() {
		 return StoreService.getCredentials();
	}
	
	/**
	 * Sends a request to the server to automatically create an account
	 * for this device, then logs in with it.
	 * <p>
	 * The login is built from the store id and the device id.
	 * @param rc receives the outcome of the login that follows the registration
	 */
	public static void registerAutoAccount(final RemoteCallback rc) {
		Map<String,String> aui = new HashMap<String,String>();
		StringBuilder sb = new StringBuilder(100);
		/*
		 * In case the DEVICE ID is 12 and up, we use it to create the password,
		 * or we just create something random.
		 */
		String deviceId = DeviceUtils.getAndroidId();
		sb.append(StoreService.getStoreId().toLowerCase(Locale.US)).append('_').append(deviceId.replace("-",""));
		String login = sb.toString();
		aui.put("login", login);
		String password;
		if (deviceId.length() >= 12)
			password = "pgwdid"+deviceId.substring(deviceId.length()-12);
		else
			password = org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(18);
		aui.put("password",password);
		registerUser(aui,new AutoLoginCallback(login, password, rc));
	}
	
	public static void getHomePage(String ibStoreId, RemoteCallback rc) {
		executor.execute(new GetHomePageTask(rc, ibStoreId));
	}

	/**
	 * Verify if login credentials are correct
	 * using the account storage service,
	 * and if they are correct, set them as the session pair
	 * and set the StoreID field returned by the server.
	 * If NOT correct, DO NOT set the session or touch StoreID field !
	 * If the login or the password is null, the saved credentials are cleared.
	 * @param login
	 * @param password
	 * @param rc the return of this method is a Boolean telling there the
	 * login/password were correct and set or not. In case there is an error,
	 * the onError() method will be called and you won't be able to determine
	 * if the login was actually correct or not, which make sense since you weren't
	 * even able to query the server.
	 */
	public static void loginAccount(String login, String password, final RemoteCallback rc) {
		if (login == null || password == null)
			StoreService.saveCredentials(null, null, null);
		else if(Ralralio.getInstance().getString(StringIds.app_storeid).isEmpty()){
			String originalLogin = login;
			String originalPassword = password;
			login = StoreService.getLoginPrefix()+login;
			ValidateLoginCallback callback = new ValidateLoginCallback(originalLogin, originalPassword, rc);
			GetAccountParticularInfoTask task = new GetAccountParticularInfoTask(callback, login, password);
			executor.execute(task);
		}
		else{
			String originalLogin = login;
			String originalPassword = password;
			login = StoreService.getLoginPrefix()+login;
			ValidateYesCallback callback = new ValidateYesCallback(originalLogin, originalPassword, rc);
			AccountExistsTask task = new AccountExistsTask(callback, login,
					password);
			executor.execute(task);
		}
	}

	/**
	 * Get the bundles info from the store.
	 */
	public static void getBundlesInfo(String ibstoreId, Map bundles, RemoteCallback rc) {
		executor.execute(new GetBundlesInfoTask(rc, ibstoreId, bundles));
	}

	/**
	 * Registers an user.
	 */
	public static void registerUser(Map userInfo, RemoteCallback rc) {
		String pre = StoreService.getLoginPrefix();
		if (!pre.isEmpty()) {
			String login = (String) userInfo.get("login");
			String email = (String) userInfo.get("email");
			boolean userNotAtEmail = login != null && !login.isEmpty();
			boolean userAtEmail = email != null && !email.isEmpty();
			if (userNotAtEmail || userAtEmail) {
				// If there is a login or an email, we put the prefix in front,
				// otherwise it is null, and we leave it so.
				userInfo = new HashMap(userInfo);
				if (userNotAtEmail)
					userInfo.put("login", pre+login);
				if (userAtEmail)
					userInfo.put("email", pre+email);
			}
		}
		if (!Ralralio.getInstance().getResources().getBoolean(BoolResources.allow_auto_subscribe))
			userInfo.put("doNotAutoSubscribe", true);
		executor.execute(new RegisterUserTask(rc, userInfo));
	}
	
	/**
	 * Are we currently logged in ?
	 */
	public static boolean isLoggedIn() {
		return StoreService.isLoggedIn();
	}

	public static void getServerIdentity(RemoteCallback rc) {
		executor.execute(new GetServerIdentityTask(rc));
	}

	/**
	 * Retrieve the book detailed info.
	 */
	public static void getBookDetailedInfo(String itemID, RemoteCallback rc) {
		executor.execute(new GetBookDetailedInfoTask(rc, itemID));
	}

	/**
	 * Reset the password.
	 */
	public static void resetPassword(String username, String email, RemoteCallback rc) {
		String pre = StoreService.getLoginPrefix();
		if (!pre.isEmpty()) {
			if (username != null && !username.isEmpty())
				username = pre+username;
			if (email != null && !email.isEmpty())
				email = pre+email;
		}
		executor.execute(new ResetPasswordTask(rc, username, email));
	}

	public static void setUserInfo(Map userInfo, RemoteCallback rc) {
		String pre = StoreService.getLoginPrefix();
		if (!pre.isEmpty()) {
			String login = (String) userInfo.get("login");
			String email = (String) userInfo.get("email");
			boolean userNotAtEmail = login != null && !login.isEmpty();
			boolean userAtEmail = email != null && !email.isEmpty();
			if (userNotAtEmail || userAtEmail) {
				// If there is a login or an email, we put the prefix in front,
				// otherwise it is null, and we leave it so.
				userInfo = new HashMap(userInfo);
				if (userNotAtEmail)
					userInfo.put("login", pre+login);
				if (userAtEmail)
					userInfo.put("email", pre+email);
			}
		}
		executor.execute(new SetUserInfoTask(rc, userInfo));
	}

	/**
	 * We have internet.
	 */
	public static boolean hasStoreConnection() {
		return Ralralio.getInstance().isNetworkAvailable();
	}

	/**
	 * Get current user info 
	 */
	public static void getUserInfo(RemoteCallback rc) {
		executor.execute(new GetUserInfoTask(rc));
	}

	public static void getBundleInfo(String bundleId, RemoteCallback rc) {
		executor.execute(new GetBundleInfoTask(rc, bundleId));
	}

	public static void getInfoFromId(Map map, RemoteCallback rc) {
		executor.execute(new GetInfoFromIdTask(rc, map));
	}

	/**
	 * Are we logged in and have a connection ?
	 */
	public static boolean isFullyConnected() {
		return StoreService.isLoggedIn() && Ralralio.getInstance().isNetworkAvailable();
	}

	/**
	 * Get the enhanced categories.
	 */
	public static void getEnhancedCategories(RemoteCallback rc) {
		executor.execute(new GetEnhancedCategoriesTask(rc));
	}

	/**
	 * From a token code retrieved in a book download link, retrieve the matching book's info.
	 */
	public static void getBookDetailedInfoFromTokenCode(String tokenCode, RemoteCallback rc) {
		executor.execute(new GetBookDetailedInfoFromTokenCodeTask(rc, tokenCode));
	}

	/**
	 * Get books matching the given criteria.
	 */
	public static void getBooksWithCriteria(final Map map, RemoteCallback rc) {
		executor.execute(new GetBooksWithCriteriaTask(rc, map));
	}
	
	public static String getStoreId() {
		return StoreService.getStoreId();
	}

	/**
	 * Return the items that can be downloaded.
	 */
	public static void getPendingDownloads(RemoteCallback rc) {
		executor.execute(new GetPendingDownloadsTask(rc));
	}

	/**
	 * Record a download from a book download token code.
	 */
	public static void recordDownloadFromTokenCode(String tokenCode, RemoteCallback rc) {
		executor.execute(new RecordDownloadFromTokenCodeTask(rc, tokenCode));
	}

	/**
	 * Record a free purchase.
	 */
	public static void recordFreePurchase(Map bookInfo, RemoteCallback rc) {
		executor.execute(new RecordFreePurchaseTask(rc, bookInfo));
	}
	
	/**
	 * Initialize a new session.
	 * <p>
	 * With login type 3, the device account is registered and logged in
	 * when the network is available, otherwise the saved credentials are cleared.
	 */
	public static void initSession() {
		sessionHolder = new SessionThreadLocal();
		if (Ralralio.getInstance().getResources().getInteger(IntegerIds.login_type) == 3) {
			if (Ralralio.getInstance().isNetworkAvailable())
				registerAutoAccount(null);
			else
				StoreService.saveCredentials(null, null, null);
		}
	}

	/**
	 * Get every purchases that were made, so we can restore them if needed.
	 */
	public static void getPurchaseHistory(RemoteCallback rc) {
		executor.execute(new GetPurchaseHistoryTask(rc));
	}

	public static void clearSession() {
		sessionHolder = new SessionThreadLocal();
	}

	public static void getStoreDetailedInfo(RemoteCallback rc) {
		String ibstoreid = StoreService.getStoreId();
		executor.execute(new GetStoreDetailedInfoTask(rc, ibstoreid));
	}
	
	/**
	 * Lets the queued requests finish; a later application instance in this process gets a new pool.
	 */
	public static void shutdown() {
		executor.shutdown();
		executor = newExecutor();
	}

}
