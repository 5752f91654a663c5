/*
 * Declares a single callback that is handed a StoreFragment2.
 */
package com.ralralio.common.store;

public interface ItemCallback {
    void onItem(final StoreFragment2 fragment);
}
