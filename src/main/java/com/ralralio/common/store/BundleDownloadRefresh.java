/*
 * Applies detailed book info to a bundle entry. It copies the info into the entry's values through
 * copyMissingEntries, refreshes the list adapter and the options menu, and shows the detail pane
 * when asked to.
 */
package com.ralralio.common.store;

import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.Map;

final class BundleDownloadRefresh implements MapCallback
{
    final BundleDownloadCallback outer;
    
    BundleDownloadRefresh(final BundleDownloadCallback outer) {
        this.outer = outer;
    }
    
    @Override
    public final void onResult(final Map map) {
        BundleListFragment.copyMissingEntries(this.outer.values, map);
        ((BaseAdapter)this.outer.list.getListAdapter()).notifyDataSetChanged();
        final BundleDownloadList list = this.outer.list;
        final Iterator iterator = list.bundleInfos.iterator();
        // The activity's menu is refreshed only once no entry of the list is null
        do {
            // An empty bundleInfos list reaches this branch on the first check, so the menu is
            // refreshed in that case too.
            if (!iterator.hasNext()) {
                final android.support.v4.app.FragmentActivity activity = list.getActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
                break;
            }
        } while (iterator.next() != null);
        // keepOpen comes from the BundleDownloadCallback that created this object; both it and
        // hasDetailView must be true.
        if (this.outer.keepOpen && this.outer.list.hasDetailView) {
            this.outer.list.showDetail();
        }
    }
}
