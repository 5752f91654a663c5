/*
 * Click handler for one result row: it selects the result at its stored index in the host adapter,
 * then takes focus off the search view if there is one.
 */
package com.ralralio.common.viewer.search;

import android.view.View;

final class ResultClickListener implements View.OnClickListener {
    final SearchResultAdapter host;
    final int index;

    ResultClickListener(SearchResultAdapter host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        this.host.selectResult(this.index);
        if (this.host.searchView != null) {
            this.host.searchView.clearFocus();
        }
    }
}
