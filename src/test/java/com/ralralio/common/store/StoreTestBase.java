package com.ralralio.common.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.DataProvider;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.stub.StoreServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/** Base of the tests that run the app against the store stand-in on the app's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
	protected StoreServer server;

	@Before
	public void startServer() throws Exception {
		server = new StoreServer(new File("stubs/store/data"));
		server.start(8080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void logInDemo() throws InterruptedException {
		StoreApi2.loginAccount("demo", "demo123", null);
		waitFor(StoreApi2::isLoggedIn);
	}

	/** Records the free purchase of a book for the logged-in account, as its price dialog would. */
	static void buyFree(String bookId) throws InterruptedException {
		Map<String, Object> price = new HashMap<>();
		price.put("bookid", bookId);
		price.put("priceType", "001");
		boolean[] done = new boolean[1];
		StoreApi2.recordFreePurchase(price, new RemoteCallback() {
			@Override
			public void onResult(Object result) {
				done[0] = "success".equals(((Map) result).get("status"));
			}
		});
		waitFor(() -> done[0]);
	}

	/** Runs the main looper until the condition holds (the store calls answer on other threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(60);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the library service on the download the app asked for. */
	static void installDownload() throws InterruptedException {
		Intent[] download = new Intent[1];
		waitFor(() -> (download[0] = shadowOf(Ralralio.getInstance()).getAllStartedServices().stream()
				.filter(i -> "Library.DOWNLOAD_AND_INSTALL".equals(i.getAction())).findFirst().orElse(null)) != null);
		Robolectric.buildService(LibraryService.class, download[0]).create().startCommand(0, 1);
	}

	/** Waits until the library holds the bundle's book. */
	static BookItem libraryBook(String bundleId) throws InterruptedException {
		BookItem[] found = new BookItem[1];
		waitFor(() -> {
			DataProvider.loadBookByBundleId(bundleId, book -> found[0] = book);
			return found[0] != null;
		});
		return found[0];
	}
}
