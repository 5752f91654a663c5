/*
 * Click handler that dismisses the popup held by its SearchResultAdapter, whichever view was
 * clicked.
 */
package com.ralralio.common.viewer.search;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    final SearchResultAdapter host;

    public DismissClickListener(SearchResultAdapter host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        this.host.popup.dismiss();
    }
}
