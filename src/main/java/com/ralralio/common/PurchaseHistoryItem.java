package com.ralralio.common;

import com.ralralio.common.store.PurchaseHistoryActivity;

/**
 * Drawer menu item that opens the PurchaseHistory activity
 */
final class PurchaseHistoryItem extends BadgeDrawerItem {

	final HSLActivity activity4;

	public PurchaseHistoryItem(HSLActivity activity, String key, String title, int iconRes) {
		super(activity, key, title, iconRes);
		this.activity4 = activity;
	}


	@Override
	public final void select(android.support.v4.app.FragmentTransaction trans, DrawerItem currentItem) {
		// A null pendingDownloadIds is replaced by ArrayUtils.EMPTY_STRING_ARRAY, so start never
		// receives null.
		PurchaseHistoryActivity.start(activity4, activity4.pendingDownloadIds != null ? activity4.pendingDownloadIds : org.apache.commons.lang3.ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
