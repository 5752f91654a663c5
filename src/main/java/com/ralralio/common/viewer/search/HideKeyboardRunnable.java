/*
 * Hides the soft keyboard for the host adapter's search view when run, so the hiding can be posted
 * for later.
 */
package com.ralralio.common.viewer.search;

import com.ralralio.common.utility.ViewAnimationUtils;

public final class HideKeyboardRunnable implements Runnable {
    final SearchResultAdapter host;

    public HideKeyboardRunnable(SearchResultAdapter host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ViewAnimationUtils.hideKeyboard(this.host.searchView);
    }
}
