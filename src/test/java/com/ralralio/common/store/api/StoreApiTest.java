/*
 * Calls StoreApi2 directly against the local StoreServer and checks each answer against the
 * server's data files. call hands an Answer callback to an operation and pumps the main looper
 * until either callback method fires, so every assertion reads either a result or an error code.
 * map builds request maps from key and value pairs. The tests cover registration, login and
 * catalogue reads, purchases and code redemption with file downloads, error codes, session
 * credentials and the server URL preference.
 */
package com.ralralio.common.store.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.ResourceDownloader;
import com.ralralio.common.store.StoreTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;

/** StoreApi2 against the store stand-in on the app's port. */
public class StoreApiTest extends StoreTestBase {
	/** The outcome of one call, reached on the main thread. */
	public static final class Answer extends RemoteCallback {
		/**
		 * Only one of result and code is set per call and the other stays null, so a null code
		 * means the call succeeded.
		 */
		public Object result;
		public Integer code;
		/**
		 * Polled by call's loop and set last in both callbacks.
		 */
		boolean done;

		@Override
		public void onResult(Object result) {
			this.result = result;
			done = true;
		}

		@Override
		public void onError(int code, String message) {
			this.code = code;
			done = true;
		}
	}

	/** Runs an operation and waits for its callback. */
	public static Answer call(Consumer<RemoteCallback> operation) throws InterruptedException {
		Answer answer = new Answer();
		operation.accept(answer);
		// Polls up to 1000 rounds of 10 ms, about ten seconds, and idles the main looper each
		// round so that callbacks posted there can run.
		for (int i = 0; i < 1000 && !answer.done; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer", answer.done);
		return answer;
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		// Reads the arguments two at a time as key and value; keys must be Strings, and an odd
		// count fails on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	@Test
	public void registerLoginAndCatalogueAnswerFromServerData() throws Exception {
		// A null code means registration reached onResult rather than onError.
		assertEquals(null, call(rc -> StoreApi2.registerUser(map("login", "reader", "password", "pw", "email", "r@x.test"), rc)).code);
		assertEquals(Boolean.TRUE, call(rc -> StoreApi2.loginAccount("reader", "pw", rc)).result);
		assertTrue(StoreApi2.isLoggedIn());

		// Categories come back as an array of maps, and each map holds a subcat list of nested
		// maps.
		Map[] categories = (Map[]) call(StoreApi2::getEnhancedCategories).result;
		assertEquals("Fiction", categories[0].get("name"));
		assertEquals("Science fiction", ((Map) ((List) categories[0].get("subcat")).get(0)).get("name"));
		Map[] found = (Map[]) call(rc -> StoreApi2.getBooksWithCriteria(map("text", "rabbit"), rc)).result;
		assertEquals(1, found.length);
		assertEquals("Alice's Adventures in Wonderland", found[0].get("title"));
		Map info = (Map) call(rc -> StoreApi2.getBookDetailedInfo("bk3", rc)).result;
		assertEquals("Albert Einstein", info.get("author"));
		assertEquals("ralralio.relativity", info.get("bundleid"));
	}

	@Test
	public void purchaseTokenHistoryPendingAndDownloadAnswerFromServerData() throws Exception {
		call(rc -> StoreApi2.loginAccount("demo", "demo123", rc));
		Map bought = (Map) call(rc -> StoreApi2.recordFreePurchase(map("bookid", "bk1", "priceType", "001"), rc)).result;
		assertEquals("success", bought.get("status"));
		Map coded = (Map) call(rc -> StoreApi2.getBookDetailedInfoFromTokenCode("ABCD.EFGH.IJKL", rc)).result;
		assertEquals("The Time Machine", coded.get("title"));
		assertEquals("success", ((Map) call(rc -> StoreApi2.recordDownloadFromTokenCode("ABCD.EFGH.IJKL", rc)).result).get("status"));
		// After the free purchase and the code redemption, both bundles are pending, in this
		// order.
		assertEquals(Arrays.asList("ralralio.alice", "ralralio.timemachine"), Arrays.asList((String[]) call(StoreApi2::getPendingDownloads).result));
		Map[] history = (Map[]) call(StoreApi2::getPurchaseHistory).result;
		assertEquals("bk2", history[0].get("bookid"));
		assertEquals("bk1", history[1].get("bookid"));

		// a file delivered by URL and one delivered in chunks
		for (String book : new String[] {"alice.epub", "timemachine.epub"}) {
			// Each resource id is res- plus the file name without .epub, and the downloaded bytes
			// must equal the server's data file.
			File file = new ResourceDownloader().downloadResource("res-" + book.replace(".epub", ""), null,
					new NotificationCompat.Builder(Ralralio.getInstance()), 1, new StringBuilder());
			assertNotNull(book, file);
			assertArrayEquals(Files.readAllBytes(new File("stubs/store/data/books/" + book).toPath()), Files.readAllBytes(file.toPath()));
		}
		// Downloading both files empties the pending list.
		assertEquals(0, ((String[]) call(StoreApi2::getPendingDownloads).result).length);
	}

	@Test
	public void errorsCarryTheServerCodeOrTheNetworkCode() throws Exception {
		assertEquals(Integer.valueOf(211), call(rc -> StoreApi2.resetPassword("nobody", null, rc)).code);
		assertEquals(Integer.valueOf(212), call(rc -> StoreApi2.registerUser(map("login", "demo", "password", "x"), rc)).code);
		call(rc -> StoreApi2.loginAccount("demo", "demo123", rc));
		// A book that isn't free reports unpaid inside the result, not through onError.
		assertEquals("unpaid", ((Map) call(rc -> StoreApi2.recordFreePurchase(map("bookid", "bk2", "priceType", "001"), rc)).result).get("status"));
		server.stop();
		// With the server stopped, the call fails with code 0; the server is then started again so
		// that the After hook can stop it.
		assertEquals(Integer.valueOf(0), call(StoreApi2::getServerIdentity).code);
		server.start(8080);
	}

	@Test
	public void sessionCredentialsTravelWithEachCall() throws Exception {
		// A wrong password is answered with FALSE as a result, not as an error.
		assertEquals(Boolean.FALSE, call(rc -> StoreApi2.loginAccount("demo", "wrong", rc)).result);
		assertEquals(Integer.valueOf(401), call(StoreApi2::getUserInfo).code);
		call(rc -> StoreApi2.loginAccount("demo", "demo123", rc));
		assertEquals("Demo", ((Map) call(StoreApi2::getUserInfo).result).get("first_name"));
		// Logging in with nulls and no callback clears the session, so the next call is refused
		// with 401 again.
		StoreApi2.loginAccount(null, null, null);
		assertEquals(Integer.valueOf(401), call(StoreApi2::getUserInfo).code);
	}

	@Test
	public void serverModePreferencePicksTheServerUrl() {
		Ralralio app = Ralralio.getInstance();
		// Each row pairs a serverMode value with the string resource whose text getServerUrl must
		// return; an empty mode selects the plain url_ralralio_server.
		for (String[] mode : new String[][] {{"dev", "url_ralralio_server_dev"}, {"beta", "url_ralralio_server_beta"}, {"", "url_ralralio_server"}}) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverMode", mode[0]).commit();
			assertEquals(app.getString(app.getResources().getIdentifier(mode[1], "string", app.getPackageName())), StoreService.getServerUrl());
		}
	}
}
