/*
 * Handles focus changes on the search view for the shared SearchResultAdapter. Gaining focus
 * scrolls the result list to a valid selection and shows the popup when results exist. Losing
 * focus dismisses the popup.
 */
package com.ralralio.common.viewer.search;

import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.ralralio.common.ViewIds;

public final class SearchFocusListener implements View.OnFocusChangeListener {
	final SearchResultAdapter adapter;

	public SearchFocusListener(SearchResultAdapter adapt) {
		adapter = adapt;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (adapter.selectedIndex >= 0 &&
				adapter.selectedIndex < adapter.results.size()) {
				ListView resultList = (ListView) adapter.rootView
					.findViewById(ViewIds.list_result);
				resultList.smoothScrollToPosition(adapter.selectedIndex);
			}
			if (!adapter.results.isEmpty())
				adapter.showPopup();
		} else {
			if (adapter.popup != null)
				adapter.popup.dismiss();
			// This is an uptime timestamp, not wall-clock time, and it is stored on the shared
			// adapter.
			adapter.lastDismissTime = SystemClock.uptimeMillis();
		}
	}
}
