package com.ralralio.common;

import android.graphics.drawable.Drawable;

/**
 * Drawer menu item that updates the main view
 */
abstract class DrawerItem {
	public String key;
	public String title;
	public int iconRes;
	public int[] subItemIds;
	final HSLActivity activity;

	protected DrawerItem(HSLActivity activity, String key, String title, int iconRes) {
		this.activity = activity;
		this.key = key;
		this.title = title;
		this.iconRes = iconRes;
		// subItemIds starts as ArrayUtils.EMPTY_INT_ARRAY instead of null.
		subItemIds = org.apache.commons.lang3.ArrayUtils.EMPTY_INT_ARRAY;
	}


	public abstract void select(android.support.v4.app.FragmentTransaction trans, DrawerItem currentItem);


	/**
	 * Null means no badge, so DrawerAdapter sets no right-hand drawable.
	 */
	public Drawable getBadgeDrawable() {
		return null;
	}
}
