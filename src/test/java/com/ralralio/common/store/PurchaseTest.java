package com.ralralio.common.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
		logInDemo();
		buyFree("bk1");
		account = Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** Opens the activity the account button starts and waits for Alice in its list's first row. */
	FragmentActivity firstRow(int buttonId, int listId) throws InterruptedException {
		waitFor(() -> account.findViewById(buttonId).isEnabled() && shadowOf(account).peekNextStartedActivity() == null);
		account.findViewById(buttonId).performClick();
		Intent intent = shadowOf(account).getNextStartedActivity();
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(shadowOf(intent).getIntentClass().asSubclass(FragmentActivity.class), intent).setup().get();
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(listId);
		waitFor(() -> {
			ListAdapter adapter = list.getListAdapter();
			return adapter != null && adapter.getCount() > 0
					&& texts(adapter.getView(0, null, list.getListView())).contains("Alice's Adventures in Wonderland");
		});
		return activity;
	}

	@Test
	public void purchaseHistoryListsServerPurchases() throws Exception {
		firstRow(R.id.button_purchase_history, R.id.purchase_list);
	}

	@Test
	public void purchaseHistoryShowsItsDetailPaneOnALargeScreen() throws Exception {
		RuntimeEnvironment.setQualifiers("+large-land");
		FragmentActivity history = firstRow(R.id.button_purchase_history, R.id.purchase_list);
		waitFor(() -> history.getSupportFragmentManager().findFragmentById(R.id.detail_view_middle) instanceof BundleInfoFragment);
	}

	@Test
	public void pendingDownloadsListServerPending() throws Exception {
		firstRow(R.id.button_pending_downloads, R.id.pending_list);
	}
}
