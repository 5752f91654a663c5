/*
 * Checks the purchase history and pending downloads screens started from the account page, along
 * with the periodical's issue list and, on a large screen, the detail pane and row highlight.
 * Before each test the demo account logs in and gets bk1, and then an AccountActivity is set up.
 * firstRow clicks an account button, builds the activity that click started, and waits until the
 * first row of its list fragment shows a title. texts and rows flatten views into pipe-separated
 * text for these checks, and highlighted reads a row's background color.
 */
package com.ralralio.common.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Purchase history and pending downloads, opened from the account page, against the stand-in. */
public class PurchaseTest extends StoreTestBase {
	AccountActivity account;

	@Before
	public void buyAlice() throws Exception {
		// After bk1 is bought, the tests expect Alice's Adventures in Wonderland in both lists.
		logInDemo();
		buyFree("bk1");
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	/**
	 * Works depth-first: each TextView, buttons and edit fields included, adds its text and a
	 * pipe, and other leaf views add nothing, so a row with a title and an author becomes
	 * Title|Author|.
	 */
	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of the list's rows, as its adapter draws them. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// getView with a null convertView builds each row fresh from the adapter, including rows
		// not on screen. A list with no adapter yields an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/** Opens the activity the account button starts and waits for the title in its list's first row. */
	ListFragment firstRow(int buttonId, int listId, String title) throws InterruptedException {
		// The button must be enabled and no earlier started intent may be pending. Otherwise
		// getNextStartedActivity below would return that older intent instead of the one this
		// click starts.
		waitFor(() -> account.findViewById(buttonId).isEnabled() && shadowOf(account).peekNextStartedActivity() == null);
		account.findViewById(buttonId).performClick();
		Intent intent = shadowOf(account).getNextStartedActivity();
		// Robolectric only records the start, so the activity is built from the intent's own
		// class. It is cast to FragmentActivity to reach its fragments.
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(shadowOf(intent).getIntentClass().asSubclass(FragmentActivity.class), intent).setup().get();
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(listId);
		// The list fills asynchronously. Matching on row 0 alone means the title must be in the
		// first row.
		waitFor(() -> {
			ListAdapter adapter = list.getListAdapter();
			return adapter != null && adapter.getCount() > 0
					&& texts(adapter.getView(0, null, list.getListView())).contains(title);
		});
		return list;
	}

	@Test
	public void purchaseHistoryListsServerPurchases() throws Exception {
		firstRow(R.id.button_purchase_history, R.id.purchase_list, "Alice's Adventures in Wonderland");
	}

	@Test
	public void boughtPeriodicalOpensItsIssues() throws Exception {
		buyFree("bk4");
		ListFragment list = firstRow(R.id.button_purchase_history, R.id.purchase_list, "Ralralio Monthly");
		// Row 0 is the periodical, since firstRow waited for Ralralio Monthly there.
		list.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(MagazineIssueActivity.class.getName(), intent.getComponent().getClassName());
		// The issue list is the fragment in android.R.id.content of the started activity.
		BundleListFragment issues = (BundleListFragment) Robolectric.buildActivity(MagazineIssueActivity.class, intent).setup().get()
				.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The issues must appear January first and then February, each title followed by any other
		// text in its row.
		waitFor(() -> rows(issues.listView).matches("Ralralio Monthly, January 2024\\|.*\\|Ralralio Monthly, February 2024\\|.*"));
	}

	@Test
	public void purchaseHistoryShowsItsDetailPaneOnALargeScreen() throws Exception {
		// Adds large landscape qualifiers before any activity is built, so the layouts with the
		// detail pane are used.
		RuntimeEnvironment.setQualifiers("+large-land");
		FragmentActivity history = firstRow(R.id.button_purchase_history, R.id.purchase_list, "Alice's Adventures in Wonderland").getActivity();
		// The detail pane fills with a BundleInfoFragment without any row being tapped.
		waitFor(() -> history.getSupportFragmentManager().findFragmentById(R.id.detail_view_middle) instanceof BundleInfoFragment);
	}

	/** Whether the shown row has the highlight background, painted in list_active_item. */
	static boolean highlighted(ListView list, int row) {
		// getChildAt counts visible children, so the index equals the list position only while the
		// list is scrolled to the top. getCurrent picks the drawable for the view's present state,
		// and the cast requires it to be a plain color.
		Drawable background = list.getChildAt(row).getBackground();
		return background != null && ((ColorDrawable) background.getCurrent()).getColor() == list.getResources().getColor(R.color.list_active_item);
	}

	@Test
	public void purchaseHistoryHighlightsTheTappedRowOnALargeScreen() throws Exception {
		RuntimeEnvironment.setQualifiers("+large-land");
		buyFree("bk4");
		ListView list = firstRow(R.id.button_purchase_history, R.id.purchase_list, "Ralralio Monthly").getListView();
		// Runs pending work so the list has laid out child views to inspect.
		shadowOf(Looper.getMainLooper()).idle();
		// On a large screen the first row starts highlighted.
		assertTrue(highlighted(list, 0) && !highlighted(list, 1));
		list.performItemClick(list.getChildAt(1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping row 1 must move the highlight off row 0.
		assertTrue(!highlighted(list, 0) && highlighted(list, 1));
	}

	@Test
	public void pendingDownloadsListServerPending() throws Exception {
		firstRow(R.id.button_pending_downloads, R.id.pending_list, "Alice's Adventures in Wonderland");
	}
}
