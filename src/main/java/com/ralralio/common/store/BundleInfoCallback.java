/*
 * Merges a fetched bundle's details into that bundle's row map and fills any gaps from the book
 * info. In the two-pane layout it opens the details pane if this row is the checked one, then
 * redraws the list.
 */
package com.ralralio.common.store;

import android.widget.BaseAdapter;

import java.util.Map;

import com.ralralio.common.store.api.RemoteCallback;

final class BundleInfoCallback extends RemoteCallback {
   final BundleListFragment owner;
   final Map bundleMap;
   final int position;
   
   BundleInfoCallback(BundleListFragment aOwner, Map aBundleMap, int aPosition) {
      owner = aOwner;
      bundleMap = aBundleMap;
      position = aPosition;
   }
   
   @Override
   public void onResult(Object result) {
      Map info = (Map) result;
      // Server values take priority, because putAll writes them first and copyMissingEntries only
      // adds book keys the bundle still lacks.
      bundleMap.putAll(info);
      BundleListFragment.copyMissingEntries(bundleMap, owner.bookInfo);
      if ((owner.layoutMode == 2) && (owner.listView != null) && 
            (owner.listView.getCheckedItemPosition() == position)) {
         owner.openSelectedBundle();
      }
      if (owner.listView != null) {
         BaseAdapter adapter = (BaseAdapter) owner.listView.getAdapter();
         adapter.notifyDataSetChanged();
      }
   }
}
