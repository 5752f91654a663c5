/*
 * Completes one BookInfoCache load. On success or error it stores a map under the book id in the
 * cache and passes that map to each callback waiting in the pending list.
 */
package com.ralralio.common.store;

import android.util.Log;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class BookInfoLoadCallback extends RemoteCallback
{
    final BookInfoCache outer;
    final String bookId;
    final ArrayList pending;
    
    BookInfoLoadCallback(final BookInfoCache outer, final String s, final ArrayList pending) {
        this.outer = outer;
        this.bookId = s;
        this.pending = pending;
    }
    
    @Override
    public final void onError(final int n, final String s) {
        Log.e("Ralralio", s);
        this.deliver(null);
    }
    
    @Override
    public final void onResult(final Object o) {
        this.deliver((Map)o);
    }
    
    private void deliver(Map map) {
        if (map == null) {
            // An error is stored as an empty map, so the id counts as loaded and later requests
            // get the empty map without a new fetch.
            map = new HashMap();
        }
        this.outer.infos.put(this.bookId, map);
        // Callbacks run directly here, not posted to the main thread like cached hits in
        // BookInfoCache.
        for (final MapCallback callback : (ArrayList<MapCallback>)this.pending) {
            callback.onResult(map);
        }
    }
}
