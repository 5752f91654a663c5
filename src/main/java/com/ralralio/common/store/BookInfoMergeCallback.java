/*
 * Second step of BookInfoCallback for bundled purchases. It hands the bundle info and the book
 * info to BundleListFragment.copyMissingEntries, stores the bundle map as the purchase's book
 * info, and refreshes the list and possibly the detail pane.
 */
package com.ralralio.common.store;

import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class BookInfoMergeCallback extends RemoteCallback {
	final BookInfoCallback parent;
	final Map bookInfo;
	
	BookInfoMergeCallback(BookInfoCallback parent, Map bookInfo) {
		this.parent = parent;
		this.bookInfo = bookInfo;
	}
	
	@Override
	public void onResult(Object bundleInfo) {
		BundleListFragment.copyMissingEntries((Map)bundleInfo, bookInfo);
		// The map stored on the purchase is the bundle's map, not the book's.
		parent.purchase.m_bookInfo = (Map)bundleInfo;
		((BaseAdapter)parent.parent.list.getListAdapter()).notifyDataSetChanged();
		// Same checked-row test as in BookInfoCallback, using the row position saved there.
		if (parent.parent.list.dualPane) {
			ListView listView = parent.parent.list.getListView();
			if (listView != null && listView.getCheckedItemPosition() == parent.position) {
				parent.parent.list.showSelectedDetail();
			}
		}
	}
}
