/*
 * Declares the store server's remote operations in four groups: accounts, store and catalogue,
 * purchases and downloads, and cloud sync. RemoteRequest.invoke calls them on the pool thread with
 * that thread's API object. Results come back as strings, maps, arrays of maps or dates, and a
 * failure reaches the callback as a RemoteError.
 */
package com.ralralio.common.store.api;

import java.util.Date;
import java.util.Map;

/**
 * The store server's operations, proxied over Hessian by StoreService.createApi(). The session's
 * credentials travel with each call, so no operation carries them, except the two that check
 * a login.
 */
public interface StoreApi {

	/* Accounts */

	String accountExists(String login, String password);

	Map getAccountParticularInfo(String login, String password, String[] keys);

	void registerUser(Map userInfo);

	void resetPassword(String login, String email);

	void setUserInfo(Map userInfo);

	Map getUserInfo();

	/* Store and catalogue */

	String getServerIdentity();

	Map getHomePage(String storeId);

	Map getStoreDetailedInfo(String storeId);

	Map[] getEnhancedCategories(String categoryId);

	Map[] getBooksWithCriteria(Map criteria, String sortBy);

	Map[] getBundlesInfo(String bookId, Map bundles);

	Map getInfoFromId(Map info);

	Map getBundleInfo(String bundleId);

	Map getBookDetailedInfo(String bookId);

	/* Purchases, tokens and downloads */

	Map recordFreePurchase(Map purchaseInfo);

	Map getBookDetailedInfoFromTokenCode(String tokenCode);

	Map recordDownloadFromTokenCode(String tokenCode, String format);

	/**
	 * These two take an authentication token as an explicit argument, unlike most operations.
	 */
	String[] getPendingDownloads(String authenticationToken);

	Map[] getPurchaseHistory(String authenticationToken);

	Map downloadResource(String resourceId, String puuid);

	Map downloadNextChunk(Map params);

	Map completeDownload(Map params);

	void downloadHasBeenRemoved(String downloadToken);

	Map[] getBookUpdateInfo(String bundleId);

	Date tictoc();

	/* Cloud sync */

	Map registerBundleCopy(Map atts);

	Map getBundleCopyDetails(Map atts);

	/**
	 * The sync updates and removals each pass a modified Date together with the ids or attributes
	 * they change.
	 */
	void updateBundleCopy(String bundleCopyId, Date modified, Map atts);

	void unregisterBundleCopy(String bundleCopyId);

	Map getNoteCollectionLastModif(String noteColId);

	Map getAnnotations(String noteColId);

	Map getAnnotationDetails(Map entry);

	void addAnnotation(String noteColId, Date modified, Map atts);

	void updateAnnotation(String annotId, String noteColId, Date modified, Map atts);

	void removeAnnotation(String annotId, String noteColId, Date modified);

	void updatePageState(String pageId, String noteColId, Date modified, Map atts);

	Map getPageDetails(Map page);

	Map getEpubBookmarkDetails(Map item);

	void updateEpubBookmarksEx(String path, String noteColId, String fragments, Date modified);

	Map getEpubHighlightDetails(Map item);

	void updateEpubHighlights(String path, String noteColId, String ranges, Date modified);
}
