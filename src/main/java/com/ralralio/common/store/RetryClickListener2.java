/*
 * Handles the retry button in the error group by forcing a reload of the current category or
 * search, which shows the progress bar.
 */
package com.ralralio.common.store;

import android.view.View;

final class RetryClickListener2 implements android.view.View.OnClickListener {

    final StoreFragment2 fragment;

    RetryClickListener2(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.loadCategories(true);
    }

}
