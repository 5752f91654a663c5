/*
 * Second step of the purchase lookup. It stores the book's detailed info on the fragment and
 * rebuilds the bundle list as id-only maps from the purchase's bundle ids. It then starts fetching
 * each bundle's details.
 */
package com.ralralio.common.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.ralralio.common.store.api.RemoteCallback;

final class PurchaseBundlesCallback extends RemoteCallback {
   final PurchaseLookupCallback parent;
   final String [] bundleIds;
   
   PurchaseBundlesCallback(PurchaseLookupCallback aParent, String [] aBundles) {
      parent = aParent;
      bundleIds = aBundles;
   }
   
   @Override
   public void onResult(Object result) {
      Map book = (Map) result;
      parent.owner.bookInfo = book;
      
      // Replaces any earlier list; an empty id array gives an empty list and sends no requests.
      parent.owner.bundles = new ArrayList(bundleIds.length);
      for (int index = 0; index < bundleIds.length; ++index) {
         String bundleId = bundleIds[index];
         Map bundle = new HashMap();
         bundle.put("bundleid", bundleId);
         parent.owner.bundles.add(bundle);         
      }
      parent.owner.loadBundleDetails();
   }
}
