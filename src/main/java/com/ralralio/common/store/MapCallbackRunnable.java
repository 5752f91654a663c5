/*
 * Runnable that hands a cached book info value to a MapCallback; BookInfoCache uses it to deliver
 * already loaded entries on the main thread.
 */
package com.ralralio.common.store;

import java.util.Map;

final class MapCallbackRunnable implements Runnable
{
    final BookInfoCache outer;
    final MapCallback callback;
    final Object value;

    MapCallbackRunnable(final BookInfoCache outer, final MapCallback callback, final Object value) {
        this.outer = outer;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        this.callback.onResult((Map)this.value);
    }
}
