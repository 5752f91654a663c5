/*
 * Turns search progress callbacks into changes on the shared SearchResultAdapter and its views.
 * onSearchStarted resets the progress, results and selection. onResultsFound appends each
 * non-empty batch and refreshes the list, menu, listener and popup. onSearchFinished shows a count
 * label and winds the progress bar down. Each callback returns at once when the adapter's
 * progressBar is null, which onDestroyActionMode sets once the search mode ends.
 */
package com.ralralio.common.viewer.search;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.utility.ViewAnimationUtils;

import java.util.Collections;

public final class SearchProgressHandler implements SearchListener2 {
	final SearchResultAdapter adapter;

	public SearchProgressHandler(SearchResultAdapter adapt) {
		adapter = adapt;
	}

	@Override
	public void onSearchStarted() {
		if (adapter.progressBar == null)
			return;
		adapter.progressBar.setProgress(0);
		ViewAnimationUtils.animateProgress(adapter.progressBar, 1f);
		View statusBar = adapter.rootView.findViewById(ViewIds.label_status);
		statusBar.setVisibility(View.INVISIBLE);
		adapter.progress = 0f;
		adapter.results.clear();
		adapter.selectedIndex = -1;
		adapter.actionMode.invalidate();
		adapter.notifyDataSetChanged();
		// Reports a count of zero with a null array before any batch arrives.
		if (adapter.listener != null)
			adapter.listener.onResultsFound(0, null);
	}
	
	@Override
	public void onResultsFound(float progress, SearchResult[] results) {
		if (adapter.progressBar == null)
			return;
		// Progress is a fraction scaled by 1000, matching the 1000 set on finish, so 0.25 becomes
		// 250.
		adapter.progressBar.setProgress(Math.round(progress * 1000));
		// An empty batch only moves the bar; results, listener and popup are left untouched.
		if (results.length > 0) {
			adapter.progress = progress;
			Collections.addAll(adapter.results, results);
			adapter.notifyDataSetChanged();
			// The menu is rebuilt only if the new results changed whether previous or next is
			// possible.
			if (adapter.getNavState() != adapter.lastNavState)
				adapter.actionMode.invalidate();
			if (adapter.listener != null)
				adapter.listener.onResultsFound(adapter.results.size(), results);
			if (adapter.searchView != null && adapter.searchView.hasFocus() &&
				!adapter.popup.isShowing())
				adapter.showPopup();
		}
	}
	
	@Override
	public void onSearchFinished()
	{
		if (adapter.progressBar == null)
			return;
		TextView statusBar = (TextView) adapter.rootView.findViewById(ViewIds.label_status);
		int resultCount = adapter.results.size();		
		// Chooses the none, singular or plural string; resultCount also fills the format argument,
		// so 3 results gives the n_results text with 3.
		CharSequence text = adapter.rootView.getResources().getString(
			(resultCount == 0 ? StringIds.no_result
				: (resultCount == 1 ? StringIds.one_result : StringIds.n_results)),
			resultCount);
		statusBar.setText(text);
		statusBar.setVisibility(View.VISIBLE);
		adapter.progressBar.setProgress(1000);
		ViewAnimationUtils.animateProgress(adapter.progressBar, 0f, 1000);
		// The toast appears only when nothing was found and the popup is not already showing.
		if (resultCount == 0 && !adapter.popup.isShowing()) {
			Toast toast = Toast.makeText(adapter.navigator.getActivity(),
				StringIds.no_result, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
