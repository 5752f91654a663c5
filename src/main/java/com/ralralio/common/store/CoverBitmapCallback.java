/*
 * Delivers a loaded cover into a purchase row, and drops it when the holder has since been bound
 * to a different purchase.
 */
package com.ralralio.common.store;

import android.graphics.Bitmap;

final class CoverBitmapCallback implements BitmapCallback {
	final PurchaseHistoryAdapter adapter;
	final String purchaseId;
	final PurchaseCellViewHolder holder;
	
	CoverBitmapCallback(PurchaseHistoryAdapter adapter, String purchaseId, PurchaseCellViewHolder holder) {
		this.adapter = adapter;
		this.purchaseId = purchaseId;
		this.holder = holder;
	}
	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		// Holders are reused by recycled rows, so a slow load for an earlier purchase must not
		// replace the current cover.
		if (purchaseId.equals(holder.purchaseId)) {
			holder.iconView.setImageBitmap(bitmap);
		}
	}
}
