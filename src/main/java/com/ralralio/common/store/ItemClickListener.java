/*
 * Opens a tapped store item. A periodic item triggers a bundle-list request answered by
 * BundleItemCallback; any other item triggers an info request built by bundleParams and answered
 * by BundleInfoCallback2. The busy flag, shown through the progress bar, drops taps while a
 * request is pending, and the callbacks clear it.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.AdapterView;

import com.ralralio.common.store.api.StoreApi2;

import java.util.HashMap;
import java.util.Map;

final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    final StoreFragment2 fragment;
    boolean busy;

    ItemClickListener(StoreFragment2 fragment) {
        busy = false;
        this.fragment = fragment;
    }

    final void setBusy(boolean busy) {
        this.busy = busy;
        fragment.progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows were added with null data, so tapping a header yields null and is ignored.
        Map bundle = (Map)parent.getAdapter().getItem(position);
        if (bundle != null) {
            if (!busy) {
                setBusy(true);
                if (PublicationUtils.isPeriodic(bundle)) {
                    StoreApi2.getBundlesInfo((String)bundle.get("bookid"), new HashMap(), new BundleItemCallback(this));
                }
                else {
                    StoreApi2.getInfoFromId(StoreFragment2.bundleParams(bundle), new BundleInfoCallback2(this));
                }
            }
        }
    }

}
