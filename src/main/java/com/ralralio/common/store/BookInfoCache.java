/*
 * Caches detailed book info by id and merges concurrent requests for the same id. Each key maps
 * either to a loaded Map or, while a request is in flight, to an ArrayList of waiting
 * MapCallbacks. BookInfoLoadCallback later replaces that list with the result and notifies every
 * waiter.
 */
package com.ralralio.common.store;

import android.os.Bundle;

import com.ralralio.common.Ralralio;
import com.ralralio.common.store.api.StoreApi2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BookInfoCache
{
    HashMap infos;

    public BookInfoCache() {
        this.infos = new HashMap();
    }

    final void addCallback(final String s, final MapCallback mapCallback) {
        final Object value = this.infos.get(s);
        if (value instanceof Map) {
            // A value that is already loaded is posted to the main thread rather than delivered
            // inline.
            Ralralio.postOnMainThread(new MapCallbackRunnable(this, mapCallback, value));
        }
        else if (value instanceof ArrayList) {
            ((ArrayList)value).add(mapCallback);
        }
        else if (value == null) {
            final ArrayList<MapCallback> elements = new ArrayList<MapCallback>(1);
            elements.add(mapCallback);
            this.infos.put(s, elements);
            // Only the first request for an id reaches the store API; later requests join this
            // list.
            StoreApi2.getBookDetailedInfo(s, new BookInfoLoadCallback(this, s, elements));
        }
    }
    
    public final void saveState(final Bundle bundle) {
        final HashMap loaded = new HashMap();
        for (final Object key : this.infos.keySet()) {
            final Object value = this.infos.get(key);
            // Lists of pending callbacks are not saved, so after a restore those ids are fetched
            // again on the next request.
            if (value instanceof Map) {
                loaded.put(key, value);
            }
        }
        bundle.putSerializable("BookInfos", loaded);
    }
    
    public final void restoreState(final Bundle bundle) {
        final HashMap restored = (HashMap)bundle.getSerializable("BookInfos");
        if (restored != null) {
            // The restored map replaces the current one entirely, dropping any pending entries.
            this.infos = restored;
        }
    }
}
