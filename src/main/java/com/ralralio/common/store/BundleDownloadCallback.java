/*
 * Receives bundle info for a download list entry and merges it into that entry's values map. It
 * then requests the book's detailed info by its bookid through the list's stateHelper, and
 * BundleDownloadRefresh handles the answer.
 */
package com.ralralio.common.store;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class BundleDownloadCallback extends RemoteCallback
{
    final BundleDownloadList list;
    final Map values;
    final boolean keepOpen;
    
    BundleDownloadCallback(final BundleDownloadList list, final Map values, final boolean keepOpen) {
        this.list = list;
        this.values = values;
        this.keepOpen = keepOpen;
    }
    
    @Override
    public final void onResult(final Object o) {
        final Map map = (Map)o;
        this.values.putAll(map);
        this.list.stateHelper.addCallback((String)map.get("bookid"), new BundleDownloadRefresh(this));
    }
}
