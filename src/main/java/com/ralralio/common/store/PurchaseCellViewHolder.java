/*
 * Holds the views of one purchase history row, looked up once when the row is inflated. It also
 * holds the id of the purchase bound to the row, which the adapter and the cover callback compare.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralralio.common.ViewIds;

final class PurchaseCellViewHolder {
	public PurchaseCellViewHolder(View view) {
		titleView = (TextView)view.findViewById(ViewIds.book_title);
		detailsView = (TextView)view.findViewById(ViewIds.book_details);
		dateView = (TextView)view.findViewById(ViewIds.purchase_date);
		expireView = (TextView)view.findViewById(ViewIds.purchase_expire);
		iconView = (ImageView)view.findViewById(ViewIds.book_icon);
	}
	String purchaseId;
	TextView titleView;
	TextView detailsView;
	TextView dateView;
	TextView expireView;
	ImageView iconView;
}
