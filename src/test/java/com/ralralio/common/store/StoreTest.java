/*
 * Tests the native store under Robolectric against the test server: category and book lists, error
 * and retry, sub-category picking, search, sorting, book info, subscribing to a periodical, and
 * getting a free or a paid book. openStore sets up StoreActivity and waits until the current
 * category page has loaded items. titles reads the title of each loaded item, and openInfo taps a
 * row and builds the info activity that tap starts. The activity field holds the most recently
 * built store activity, which openInfo reads for started intents.
 */
package com.ralralio.common.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.R;

import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The native store (embedded_store_type 2) in StoreActivity, against the store stand-in. */
public class StoreTest extends StoreTestBase {
	static List<String> titles(StoreFragment2 page) {
		List<String> titles = new ArrayList<String>();
		// Each adapter item is a map, and only its title entry is read, in adapter order.
		for (Map item : page.adapter.items)
			titles.add((String) item.get("title"));
		return titles;
	}

	StoreActivity activity;

	StoreFragment openStore() throws InterruptedException {
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// items stays null until the category's first load completes, so this waits for data and
		// not just for the page.
		waitFor(() -> store.getCurrentCategory() != null && store.getCurrentCategory().adapter.items != null);
		return store;
	}

	@Test
	public void homeListsCategoriesAndBooks() throws Exception {
		StoreFragment store = openStore();
		List<String> names = new ArrayList<String>();
		for (StoreCategoryInfo category : store.categories)
			names.add(category.name);
		// Categories come in server order, and the first page shown is Fiction with its two books.
		assertEquals(Arrays.asList("Fiction", "Science", "Poetry", "Magazines"), names);
		assertEquals(Arrays.asList("Alice's Adventures in Wonderland", "The Time Machine"), titles(store.getCurrentCategory()));
	}

	@Test
	public void serverDownShowsErrorThenRetryLoads() throws Exception {
		// The server is stopped before the activity is built, so the store's first load fails.
		server.stop();
		activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		StoreFragment store = (StoreFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> store.errorGroup.getVisibility() == View.VISIBLE);
		assertEquals("A network error occurred.", store.errorText.getText().toString());
		// Retrying loads once the server is back, and four categories show that the home page
		// loaded.
		startServer();
		store.errorGroup.findViewById(R.id.button_retry).performClick();
		waitFor(() -> store.categories.length == 4);
	}

	@Test
	public void subCategoryPickerShowsItsBooks() throws Exception {
		StoreFragment store = openStore();
		StoreFragment2 fiction = store.getCurrentCategory();
		shadowOf(activity).clickMenuItem(R.id.mitem_category);
		ListView list = (ListView) store.popover.getContentView().findViewById(R.id.list_content);
		list.performItemClick(null, 1, 0); // row 0 is the category itself
		// loading must also be false, so the titles read are those of the reloaded page.
		waitFor(() -> !fiction.loading && titles(fiction).equals(Arrays.asList("The Time Machine")));
	}

	@Test
	public void searchShowsMatchingBooks() throws Exception {
		StoreFragment store = openStore();
		shadowOf(activity).clickMenuItem(R.id.mitem_search_store);
		// Passing true submits the query, as pressing search would.
		store.searchView.setQuery("einstein", true);
		waitFor(() -> titles(store.getCurrentCategory()).equals(Arrays.asList("Relativity")));
	}

	@Test
	public void sortByAuthorReorders() throws Exception {
		StoreFragment store = openStore();
		shadowOf(activity).clickMenuItem(R.id.mitem_sort_author);
		// The assertion runs without waiting, so the reorder happens within the menu click and has
		// no load to wait for.
		assertEquals(Arrays.asList("The Time Machine", "Alice's Adventures in Wonderland"), titles(store.getCurrentCategory()));
	}

	/** Taps the Fiction row (1 Alice, free; 2 The Time Machine, paid) and opens the info view it asks for. */
	BundleInfoViewDialog openInfo(int row) throws InterruptedException {
		// Each call opens a fresh store, which replaces the activity field.
		return openInfo(openStore().getCurrentCategory(), row);
	}

	BundleInfoViewDialog openInfo(StoreFragment2 page, int row) throws InterruptedException {
		page.listView.performItemClick(null, row, 0); // after the banner header
		// Waits until the tap has started an activity; getNextStartedActivity then takes that
		// intent off the queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(BundleInfoViewDialog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	@Test
	public void bookInfoShowsServerData() throws Exception {
		BundleInfoViewDialog info = openInfo(1);
		String text = ((TextView) info.findViewById(R.id.info_view)).getText().toString();
		assertTrue(text, text.contains("Alice's Adventures in Wonderland") && text.contains("Lewis Carroll")
				&& text.contains("Ralralio edition"));
	}

	@Test
	public void tappingAnIssueOfAPeriodicalOpensItsInfoWhereSubscribeRecordsASubscription() throws Exception {
		logInDemo();
		StoreFragment store = openStore();
		// Index 3 is the fourth category, Magazines.
		store.pager.setCurrentItem(3);
		StoreFragment2 magazines = store.getCurrentCategory();
		// the category's one periodical shows as the list of its issues
		waitFor(() -> magazines.adapter.items != null && titles(magazines).equals(Arrays.asList("Ralralio Monthly, January 2024", "Ralralio Monthly, February 2024")));
		// Row 2 is the February issue: the header is row 0 and January is row 1.
		BundleInfoViewDialog info = openInfo(magazines, 2);
		String text = ((TextView) info.findViewById(R.id.info_view)).getText().toString();
		assertTrue(text, text.contains("Ralralio Monthly, February 2024") && text.contains("The monthly magazine"));
		// Subscribe opens a list dialog, and choosing its first entry sends the subscription.
		info.findViewById(R.id.button_subscribe).performClick();
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
		// A one-slot array lets the callback, which may run later, hand its result to the polling
		// lambda.
		Map[][] history = new Map[1][];
		// Each poll sends a new history request, and the wait ends once a reply shows exactly one
		// purchase.
		waitFor(() -> {
			StoreApi2.getPurchaseHistory(new RemoteCallback() {
				@Override
				public void onResult(Object result) {
					history[0] = (Map[]) result;
				}
			});
			return history[0] != null && history[0].length == 1;
		});
		// That one purchase is the subscription just made, identified by its ptype.
		assertEquals("subscription", history[0][0].get("ptype"));
	}

	@Test
	public void freeBookIsGotWithItsButtonThenOpens() throws Exception {
		logInDemo();
		BundleInfoViewDialog info = openInfo(1);
		// The download button becomes visible only after the info view has loaded for the
		// logged-in user.
		waitFor(() -> info.findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.button_download).performClick();
		installDownload();
		libraryBook("ralralio.alice");
		// Reopens the info from a new store, so it reflects the book now in the library.
		TextView button = (TextView) openInfo(1).findViewById(R.id.button_download);
		waitFor(() -> "Open".equals(button.getText().toString()));
	}

	@Test
	public void paidBookDownloadIsRefusedAsNotBought() throws Exception {
		logInDemo();
		BundleInfoViewDialog info = openInfo(2);
		waitFor(() -> info.findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
		info.findViewById(R.id.button_download).performClick();
		installDownload();
		// The refusal appears as an alert whose message names the book and gives the server's
		// reason.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.equals("The Time Machine could not be downloaded: Not bought: ralralio.timemachine"));
	}
}
