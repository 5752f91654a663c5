/*
 * Drives in-document search from an action-mode toolbar. It holds the query, mode, option bits,
 * collected results and selection, and serves the results to a list. Text changes and submits go
 * to performSearch, which cancels any running search and restarts it through searcher.
 * SearchProgressHandler then fills results, which the list cells, the popup and the previous/next
 * menu items read. Selecting a result records its link in the navigator's history and shows it.
 * searcher, rootView and progressBar are dereferenced while searching and are all cleared in
 * onDestroyActionMode.
 */
package com.ralralio.common.viewer.search;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.utility.DropdownPopup;
import com.ralralio.common.utility.ViewAnimationUtils;
import com.ralralio.common.viewer.navigation.BookNavigator;
import com.ralralio.common.viewer.navigation.PageNavigation;
import com.ralralio.common.viewer.pageview.PageView;

import java.util.ArrayList;
import java.util.BitSet;

public final class SearchResultAdapter extends BaseAdapter
	implements ActionMode.Callback, SearchView.OnQueryTextListener,
	AdapterView.OnItemClickListener, PageSearchProvider {

	public CharSequence query = "";
	/**
	 * Mode number 1, 2 or 4, the same numbers used as availableModes bits and by the mode menu
	 * items.
	 */
	public int searchType;
	/**
	 * Bit flags: 1 is case, 2 is whole word, 4 is accent; they are toggled by the menu and saved
	 * under SearchOptions.
	 */
	public int searchOptions;
	public SearchController searcher;
	/**
	 * Indexed by mode number; a set bit means the document supports that mode.
	 */
	BitSet availableModes;
	public float progress;
	/**
	 * Delayed runnable queued by onQueryTextChange and replaced on each change.
	 */
	Runnable pendingSearch;
	public ArrayList results = new ArrayList();
	public SearchListener listener;
	int lastNavState;
	/**
	 * Holds -1 when nothing is selected; onSearchStarted resets it to -1.
	 */
	public int selectedIndex = -1;
	public Bundle savedState;
	public View rootView;
	public BookNavigator navigator;
	public LayoutInflater inflater;
	public SearchView searchView;
	public ProgressBar progressBar;
	public ActionMode actionMode;
	public DropdownPopup popup;
	/**
	 * Restored onto the popup, together with inputMethodMode, when the action mode is destroyed.
	 */
	public boolean focusable;
	public int inputMethodMode;
	public long lastDismissTime;

	public SearchResultAdapter(BookNavigator bookNavigator) {
		navigator = bookNavigator;
		inflater = LayoutInflater.from(navigator.getActivity());
		// The saved mode comes from SearchType and defaults to 1.
		searchType = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance())
			.getInt("SearchType", 1);
		availableModes = new BitSet();
		Document document = navigator.getDocument();
		// Each search mode is offered only when the document supports it
		if (document != null) {
			if (document.hasFlag(65538)) {
				availableModes.set(1);
			}
			if (document.hasFlag(524290)) {
				availableModes.set(2);
			}
			if (document.hasFlag(131074)) {
				availableModes.set(4);
			}
		}
		// Falls back to the lowest supported mode: with modes {2,4} and a saved 1, the mode
		// becomes 2. With no modes, nextSetBit gives -1 and max gives 0.
		if (!availableModes.get(searchType))
			searchType = Math.max(0, availableModes.nextSetBit(0));
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting hides the keyboard and forces a search even for short queries through
		// immediate=true.
		if (searchView != null) {
			searchView.clearFocus();
			InputMethodManager imManager = (InputMethodManager)
				navigator.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
		performSearch(query, true);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Each change searches at once if the query is long enough. With a listener attached, it
		// also cancels the previous pending runnable and queues a new one a second later, so only
		// the last query within that second reaches PendingQueryRunnable.
		performSearch(query, false);
		if (listener != null) {
			if (pendingSearch != null)
				Ralralio.cancelOnMainThread(pendingSearch);
			pendingSearch = new PendingQueryRunnable(this, query);
			Ralralio.postOnMainDelayed(pendingSearch, 1000L);
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The listener is captured first because the field is cleared below and notified last.
		SearchListener tempListener = listener;
		if (searcher != null)
			searcher.cancelSearch();
		// The field is cleared before finish(), so a re-entry into this method finds actionMode
		// null and does not finish the mode twice.
		ActionMode endingMode = actionMode;
		actionMode = null;
		if (endingMode != null)
			endingMode.finish();
		if (popup != null) {
			popup.dismiss();
			popup.setFocusable(focusable);
			popup.setInputMethodMode(inputMethodMode);
		}
		// The query is kept so it outlives the dropped searchView.
		if (searchView != null)
			query = searchView.getQuery();
		searchView = null;
		progressBar = null;
		actionMode = null;
		searcher = null;
		popup = null;
		rootView = null;
		listener = null;
		if (tempListener != null)
			tempListener.onSearchStart();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(ScreenIds.book_viewer_search, menu);
		// Hides the items for unsupported modes; with one or no modes the whole mode group is
		// hidden.
		if (!availableModes.get(1))
			menu.findItem(ViewIds.mitem_mode_text).setVisible(false);
		if (!availableModes.get(2))
			menu.findItem(ViewIds.mitem_mode_article).setVisible(false);
		if (!availableModes.get(4))
			menu.findItem(ViewIds.mitem_mode_annot).setVisible(false);
		if (availableModes.cardinality() <= 1)
			menu.setGroupVisible(ViewIds.mgroup_mode, false);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// With 3 results and selectedIndex 2, previous is enabled and next is disabled; with
		// selectedIndex -1 and any results, next is enabled.
		menu.findItem(ViewIds.mitem_previous).setEnabled(
			selectedIndex > 0);
		menu.findItem(ViewIds.mitem_next).setEnabled(
			selectedIndex < results.size() - 1);
		if (searchType == 1)
			menu.findItem(ViewIds.mitem_mode_text).setChecked(true);
		else if (searchType == 2)
			menu.findItem(ViewIds.mitem_mode_article).setChecked(true);
		else if (searchType == 4)
			menu.findItem(ViewIds.mitem_mode_annot).setChecked(true);
		// Case, whole-word and accent options apply to every mode except 2, which hides them.
		if (searchType != 2) {
			menu.setGroupVisible(ViewIds.mgroup_options, true);
			menu.findItem(ViewIds.mitem_with_case).setChecked(
				(searchOptions & 1) != 0);
			menu.findItem(ViewIds.mitem_whole_word).setChecked(
				(searchOptions & 2) != 0);
			menu.findItem(ViewIds.mitem_with_accent).setChecked(
				(searchOptions & 4) != 0);
		} else {
			menu.setGroupVisible(ViewIds.mgroup_options, false);
		}
		// Recorded so later changes in result count or selection call actionMode.invalidate() only when the
		// previous/next state really changed.
		lastNavState = getNavState();
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean value;
		int itemId = item.getItemId();
		if (itemId == ViewIds.mitem_next) {
			if (selectedIndex < results.size() - 1)
				selectResult(selectedIndex + 1);
		} else if (itemId == ViewIds.mitem_previous) {
			if (selectedIndex > 0)
				selectResult(selectedIndex - 1);
		} else if (itemId == ViewIds.mitem_mode_text) {
			// A new mode is saved and the current query is searched again; choosing the current
			// mode does nothing. Mode items return false, other handled items return true.
			if (searchType != 1) {
				searchType = 1;
				// Mode 2 uses a different input type (decimal numbers) from modes 1 and 4.
				searchView.setInputType(InputType.TYPE_CLASS_TEXT);
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
					.putInt("SearchType", searchType).commit();
				performSearch(searchView.getQuery().toString(), false);
			}
			return false;
		} else if (itemId == ViewIds.mitem_mode_article) {
			if (searchType != 2) {
				searchType = 2;
				searchView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
					.putInt("SearchType", searchType).commit();
				performSearch(searchView.getQuery().toString(), false);
			}
			return false;
		} else if (itemId == ViewIds.mitem_mode_annot) {
			if (searchType != 4) {
				searchType = 4;
				searchView.setInputType(InputType.TYPE_CLASS_TEXT);
				PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
					.putInt("SearchType", searchType).commit();
				performSearch(searchView.getQuery().toString(), false);
			}
			return false;
		} else if (itemId == ViewIds.mitem_with_case) {
			// Each option toggle flips its bit, saves the whole mask and reruns the search with
			// the current query.
			value = !item.isChecked();
			if (value)
				searchOptions |= 1;
			else
				searchOptions &= ~1;
			item.setChecked(value);
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
				.putInt("SearchOptions", searchOptions).commit();
			performSearch(searchView.getQuery().toString(), false);
		} else if (itemId == ViewIds.mitem_whole_word) {
			value = !item.isChecked();
			if (value)
				searchOptions |= 2;
			else
				searchOptions &= ~2;
			item.setChecked(value);
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
				.putInt("SearchOptions", searchOptions).commit();
			performSearch(searchView.getQuery().toString(), false);
		} else if (itemId == ViewIds.mitem_with_accent) {
			value = !item.isChecked();
			if (value)
				searchOptions |= 4;
			else
				searchOptions &= ~4;
			item.setChecked(value);
			PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit()
				.putInt("SearchOptions", searchOptions).commit();
			performSearch(searchView.getQuery().toString(), false);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public int getCount() {
		// At least 4 rows are reported, so 1 result gives 4 rows, 3 of them blank.
		return Math.max(4, results.size());
	}

	@Override
	public Object getItem(int position) {
		// Padding rows beyond the results map to null.
		return position < results.size() ? results.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		// A recycled cell is reused; padding rows get empty labels and no click listener, so a
		// cell does not keep an old result.
		if (cell == null)
			cell = inflater.inflate(LayoutIds.search_result_cell, parent, false);
		TextView label1 = (TextView) cell.findViewById(ViewIds.label_title);
		TextView label2 = (TextView) cell.findViewById(ViewIds.label_page);
		if (position < results.size()) {
			SearchResult result = (SearchResult) results.get(position);
			label1.setText(result.text);
			// When no page name is found, the page label is left empty.
			String pageName = navigator.getDocument().getPageNameForLink(result.link);
			if (pageName != null) {
				CharSequence text = cell.getResources().getString(StringIds.page, pageName);
				label2.setText(text);
			} else {
				label2.setText(null);
			}
			cell.setOnClickListener(new ResultClickListener(this, position));
		} else {
			cell.setOnClickListener(null);
			label1.setText(null);
			label2.setText(null);
		}
		// The highlight is set on each bind because recycled cells carry their previous state.
		cell.setSelected(position == selectedIndex);						
		return cell;
	}

	final void selectResult(int position) {
		// Out-of-range positions are ignored.
		if (position >= 0 && position < results.size()) {
			ListView resultList = (ListView) rootView.findViewById(ViewIds.list_result);
			if (selectedIndex >= 0 && selectedIndex < results.size()) {
				// Children are indexed from the first visible row: with the first visible row at 5
				// and selection 7, the child is 2. A row scrolled off screen gives null and is
				// skipped, and getView sets its highlight when it is bound again.
				View cell = resultList.getChildAt(selectedIndex - resultList.getFirstVisiblePosition());
				if (cell != null)
					cell.setSelected(false);
			}
			selectedIndex = position;
			View cell = resultList.getChildAt(selectedIndex - resultList.getFirstVisiblePosition());
			if (cell != null)
				cell.setSelected(true);
			Hyperlink link = ((SearchResult) results.get(selectedIndex)).link;
			navigator.recordHistory(link);
			navigator.showLink(link);
			if (getNavState() != lastNavState)
				actionMode.invalidate();
		}
	}

	// Bit 0: a previous result exists, bit 1: a next result exists
	final int getNavState() {
		// With 5 results, selectedIndex 0 gives 2, 2 gives 3, 4 gives 1 and -1 gives 2.
		int state = 0;
		if (selectedIndex > 0)
			state |= 1;
		if (selectedIndex < results.size() - 1)
			state |= 2;
		return state;
	}

	final void showPopup() {
		ActionBarActivity activity = (ActionBarActivity) navigator.getActivity();
		Rect padding = popup.padding;
		View contentView = activity.findViewById(android.R.id.content);
		// Moves the dropdown up from below the content view to just under the action bar, less the
		// popup padding. A content height of 1000, a bar of 100 and a top padding of 10 give
		// offsetY -910.
		int offsetX = -padding.left;
		int offsetY = -contentView.getHeight() - padding.top;
		offsetY += activity.getSupportActionBar().getHeight();

		popup.showAsDropDown(contentView, offsetX, offsetY);
	}

	private void performSearch(String query, boolean immediate) {
		searcher.cancelSearch();
		progress = 0f;
		// A search starts on submit, at 3 or more characters, or for any non-empty input in mode
		// 2. For example, "ab" in mode 1 clears the results instead.
		if (immediate || query.length() >= 3 || (searchType == 2 && !query.isEmpty())) {
			int startIndex = 0;
			// Mode 2 starts from the index of the link currently shown, otherwise from 0.
			if (searchType == 2) {
				PageNavigation navigationState = navigator.getPageState();
				if (navigationState != null) {
					Hyperlink link = navigationState.getCurrentLink();
					if (link != null)
						startIndex = navigator.getDocument().indexOfLink(link);
				}
			}
			searcher.startSearch(query, searchType, searchOptions, startIndex);
		} else {
			ViewAnimationUtils.animateProgress(progressBar, 0f);
			rootView.findViewById(ViewIds.label_status).setVisibility(View.INVISIBLE);
			results.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public SearchResult[] searchPage(PageView view) {
		// Returns an empty array once searcher is cleared at the end of the action mode.
		SearchResult[] pageResults = new SearchResult[0];
		if (searcher != null) {
			// filterByPage receives the current results as an array, along with the page view.
			pageResults = searcher.filterByPage((SearchResult[]) results.toArray(
				new SearchResult[results.size()]), view);
		}
		return pageResults;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Unlike selectResult, this leaves selectedIndex and the menu unchanged; a result with a
		// null link does nothing.
		Hyperlink link = ((SearchResult) results.get(position)).link;
		if (link != null) {
			navigator.recordHistory(link);
			navigator.showLink(link);
		}
	}
}
