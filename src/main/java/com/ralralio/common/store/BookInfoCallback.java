/*
 * Receives the book info for one purchase and stores it on that purchase's row, then refreshes the
 * list. For a non-subscription purchase with bundles, it first fetches the first bundle's info and
 * passes the update on to BookInfoMergeCallback. In dual-pane mode the detail pane is refreshed
 * when the purchase's row is the checked one.
 */
package com.ralralio.common.store;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralralio.common.store.api.StoreApi2;

import java.util.Map;

final class BookInfoCallback implements MapCallback {
	final PurchaseListLoadCallback parent;
	final PurchaseInfo purchase;
	final int position;
	
	BookInfoCallback(PurchaseListLoadCallback parent, PurchaseInfo purchase, int position) {
		this.parent = parent;
		this.purchase = purchase;
		this.position = position;
	}
	
	@Override
	public void onResult(Map bookInfo) {
		// A subscription, or a purchase with no bundles, uses the book info as it is; m_bundles is
		// not null here because the loader puts an empty array in its place.
		if (purchase.m_subscription || purchase.m_bundles.length == 0) {
			purchase.m_bookInfo = bookInfo;
			((BaseAdapter)parent.list.getListAdapter()).notifyDataSetChanged();
			// The detail pane is redrawn only when this purchase's row is the checked one, so rows
			// that finish loading later leave it alone.
			if (parent.list.dualPane) {
				ListView listView = parent.list.getListView();
				if (listView != null && listView.getCheckedItemPosition() == position) {
					parent.list.showSelectedDetail();
				}
			}
		} else {
			// Only the first bundle is queried; the merge callback then finishes the update.
			StoreApi2.getBundleInfo(purchase.m_bundles[0],
					new BookInfoMergeCallback(this, bookInfo));
		}
	}
}
