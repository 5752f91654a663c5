/*
 * Finishes a transition when the animation ends by hiding the list view and showing the detail
 * view.
 */
package com.ralralio.common.store;

import android.view.View;

final class ShowListAction implements AnimationEndListener {
	final PurchaseHistoryActivity activity;
	final View listView;
	final View detailView;

	ShowListAction(PurchaseHistoryActivity activity, View listView, View detailView) {
		this.activity = activity;
		this.listView = listView;
		this.detailView = detailView;
	}

	@Override
	public void onAnimationEnd() {
		listView.setVisibility(View.GONE);
		detailView.setVisibility(View.VISIBLE);
	}
}
