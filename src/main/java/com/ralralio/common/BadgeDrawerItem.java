/*
 * Drawer item whose right-hand badge shows how many pending downloads the activity holds, and
 * whose selection opens those pending downloads instead of switching fragments. The badge is built
 * once as a layered drawable of a background shape and a text drawable; getBadgeDrawable only
 * rewrites the text when the count changes.
 */
package com.ralralio.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ralralio.common.utility.TextDrawable;

/**
 * Drawer menu item that updates the main view and displays badge count
 */
class BadgeDrawerItem extends DrawerItem {

	final HSLActivity activity3;
	/**
	 * -1 never equals an array length, so the first non-empty count always sets the text.
	 */
	int lastCount = -1;
	TextDrawable badgeText;
	Drawable badgeDrawable;


	public BadgeDrawerItem(HSLActivity activity, String key, String title, int iconRes) {
		super(activity, key, title, iconRes);
		this.activity3 = activity;

		Ralralio ralralio = Ralralio.getInstance();
		Resources res = ralralio.getResources();
		Drawable[] layerArray = new Drawable[] {
				res.getDrawable(DrawableIds.shape_badge_bg),
				(badgeText = new TextDrawable("", res.getDimensionPixelSize(DimensionResources.small_text)))
			};
		badgeDrawable = new LayerDrawable(layerArray);
	}


	// DrawerItem method overrides

	@Override
    public final Drawable getBadgeDrawable() {
		// Add text in downloads item if there are pending books
		if (activity3.pendingDownloadIds != null && activity3.pendingDownloadIds.length > 0) {
			if (activity3.pendingDownloadIds.length != lastCount) {
				lastCount = activity3.pendingDownloadIds.length;
				badgeText.text = String.valueOf(lastCount);
			}
			return badgeDrawable;
		}
		// Returning null tells DrawerAdapter to draw no badge.
		return null;
	}


	@Override
	public void select(android.support.v4.app.FragmentTransaction trans, DrawerItem currentItem) {
		activity3.openPendingDownloads();
	}
}
