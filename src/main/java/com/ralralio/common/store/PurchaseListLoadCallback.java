/*
 * Turns the purchase list returned by the store into PurchaseInfo rows. For each one it registers
 * a BookInfoCallback with the list's state helper, then refreshes the adapter. A null or empty
 * result instead hides every child of the content layout and shows a centered label for the empty
 * history.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.RemoteCallback;

import org.apache.commons.lang3.ArrayUtils;

final class PurchaseListLoadCallback extends RemoteCallback {
	final PurchaseHistoryList list;
	
	PurchaseListLoadCallback(PurchaseHistoryList list) {
		super();
		this.list = list;
	}
	
	@Override
	public void onResult(Object result) {
		Map[] items = (Map[])result;
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				@SuppressWarnings("unchecked")
				Map<String,Object> item = (Map<String,Object>)items[i];
				PurchaseInfo purchase = new PurchaseInfo();
				purchase.m_purchaseId = (String)item.get("purchaseid");
				// A ptype of "subscription" marks a subscription; any other value is a regular
				// purchase.
				purchase.m_subscription = ((String)item.get("ptype")).equals("subscription");
				purchase.m_bookId = (String)item.get("bookid");
				// Null bundles become an empty array, which BookInfoCallback relies on when it
				// checks the length.
				purchase.m_bundles = ArrayUtils.nullToEmpty((String[])item.get("bundles"));
				purchase.m_date = (Date)item.get("date");
				purchase.m_expiration = (Date)item.get("expiration");
				// The index i is used as the row position; it matches the adapter row when
				// purchases was empty before this call.
				list.stateHelper.addCallback(purchase.m_bookId,
						new BookInfoCallback(this, purchase, i));
				list.purchases.add(purchase);
			}
			((BaseAdapter)list.getListAdapter()).notifyDataSetChanged();
		} else {
			// When the fragment has no activity, the empty-history label is not shown.
			Activity activity = list.getActivity();
			if (activity != null) {
				ViewGroup layout =
						(ViewGroup)activity.findViewById(ViewIds.content_layout);
				if (layout != null) {
					for (int i = 0; i < layout.getChildCount(); i++) {
						layout.getChildAt(i).setVisibility(View.GONE);
					}
					TextView labelView = new TextView(activity);
					labelView.setText(StringIds.empty_purchase_history);
					// The dimension is already in pixels, so the size is set with the pixel unit
					// so that it is not scaled again.
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						activity.getResources().getDimensionPixelSize(DimensionResources.normal_text));
					labelView.setTextColor(Color.BLACK);
					labelView.setGravity(Gravity.CENTER);
					layout.addView(labelView,
							new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		}
	}
}
