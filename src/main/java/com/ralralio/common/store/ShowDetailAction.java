/*
 * Finishes a transition when the animation ends: it shows the list view, hides the placeholder,
 * and unchecks any checked row in a BundleListFragment held in the middle detail container.
 */
package com.ralralio.common.store;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ralralio.common.ViewIds;

final class ShowDetailAction implements AnimationEndListener {
	final PurchaseHistoryActivity activity;
	final View listView;
	final View placeholderView;

	ShowDetailAction(PurchaseHistoryActivity activity, View listView, View placeholderView) {
		this.activity = activity;
		this.listView = listView;
		this.placeholderView = placeholderView;
	}

	@Override
	public void onAnimationEnd() {
		listView.setVisibility(View.VISIBLE);
		placeholderView.setVisibility(View.GONE);
		Fragment f = activity.getSupportFragmentManager().findFragmentById(ViewIds.detail_view_middle);
		if (f != null && f instanceof BundleListFragment) {
			BundleListFragment g = (BundleListFragment)f; 
			if (g.listView != null) {
				int i = g.listView.getCheckedItemPosition();
				// INVALID_POSITION means no row is checked, so there is nothing to clear.
				if (i != ListView.INVALID_POSITION) {
					g.listView.setItemChecked(i, false);
				}
			}
		}
	}
}
