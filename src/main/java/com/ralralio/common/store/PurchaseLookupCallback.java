/*
 * First step of the purchase lookup that BundleListFragment starts, beginning by turning off the
 * progress indicator. With no purchases it replaces the screen's content with an empty-history
 * message. Otherwise it takes the first purchase and records its id on the fragment. It then
 * requests the book's detailed info with a PurchaseBundlesCallback that carries the purchase's
 * bundle ids.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.ralralio.common.DimensionResources;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.NotificationReceiver;

import java.util.Map;

final class PurchaseLookupCallback extends RemoteCallback {
   final BundleListFragment owner;
   
   PurchaseLookupCallback(BundleListFragment aOwner) {
      owner = aOwner;
   }
   
   @Override
   public void onError(int code, String error) {
      owner.setLoading(false);
      // Negative codes end the loading quietly, while zero and above show the server's message.
      if (code >= 0) {
         NotificationReceiver.showMessage(0, error);
      }
   }
   
   @Override
   public void onResult(Object result) {
      Map [] purchases = (Map[]) result;
      owner.setLoading(false);
      // A null array and an empty array are treated the same way.
      if (purchases == null || purchases.length <= 0) {
         Activity activity = owner.getActivity();
         ViewGroup layout = (ViewGroup) 
               activity.findViewById(ViewIds.content_layout);
         // Every existing child of the content layout is hidden rather than removed, and a
         // full-size message view is added on top. If there is no such layout, nothing is shown.
         if (layout != null) {
            // hide views
            for (int index = 0; index < layout.getChildCount(); ++index) {
               layout.getChildAt(index).setVisibility(View.GONE);
            }
            
            // add text message
            TextView tv = new TextView(activity);
            tv.setText(StringIds.empty_purchase_history);
            Resources resources = activity.getResources();
            // The size is passed in pixels because getDimensionPixelSize has already converted the
            // dimension.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
                  resources.getDimensionPixelSize(DimensionResources.normal_text));
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER);
            
            // add it
            layout.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
         }
         
         return;
      }
      // Only the first purchase is used, and any others are ignored.
      Map purchase = purchases[0];
      owner.purchaseId = (String) purchase.get("purchaseid");
      String bookId = (String) purchase.get("bookid");
      String [] bundles = (String []) purchase.get("bundles");
      StoreApi2.getBookDetailedInfo(bookId, new PurchaseBundlesCallback(this, bundles));
   }
}
