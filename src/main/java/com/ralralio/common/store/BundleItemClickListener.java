package com.ralralio.common.store;

import android.view.View;
import android.widget.AdapterView;

final class BundleItemClickListener implements AdapterView.OnItemClickListener {
   final BundleListFragment owner;
   
   BundleItemClickListener(BundleListFragment aOwner) {
      owner = aOwner;
   }
   
   @Override
   public void onItemClick(AdapterView aParent, View aView, int aPosition, long aId) {
      // The row must be checked first because openSelectedBundle reads the checked position, not
      // the clicked one.
      owner.listView.setItemChecked(aPosition, true);
      owner.openSelectedBundle();
   }
}
