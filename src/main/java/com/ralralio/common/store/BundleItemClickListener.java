package com.ralralio.common.store;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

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
      // The adapter gives the checked row its look, so the shown rows are bound again.
      ((BaseAdapter) owner.listView.getAdapter()).notifyDataSetChanged();
      owner.openSelectedBundle();
   }
}
