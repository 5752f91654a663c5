/*
 * The delayed refresh that onResume posts. It reloads without forcing, so the progress bar stays
 * hidden while items are shown, and it does nothing if the view is gone.
 */
package com.ralralio.common.store;

final class RefreshRunnable implements Runnable {

    final StoreFragment2 fragment;

    RefreshRunnable(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.isViewReady()) {
            fragment.loadCategories(false);
        }
    }

}
