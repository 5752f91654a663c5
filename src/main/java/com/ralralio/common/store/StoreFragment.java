/*
 * Hosts the store's category pages in a view pager, with optional section tabs in the action bar,
 * a search action mode, a sort menu and one banner shared by all pages. onCreate restores the sort
 * order and builds the broadcast filter; onResume registers the receiver, refreshes the banner and
 * loads categories either at once or after a delay. refreshCategories empties the list, reports no
 * connection, builds one local page, or asks StoreApi2 through CategoryLoadCallback. Late
 * callbacks check isViewReady, because onDestroyView nulls the views while the categories array is
 * kept.
 */
package com.ralralio.common.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.ralralio.common.Ralralio;
import com.ralralio.common.R;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.Cancellable;
import com.ralralio.common.utility.DropdownPopup;
import com.ralralio.common.utility.SystemUi;
import com.ralralio.common.utility.Writable;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Main category list in-app fragment. */
public class StoreFragment extends Fragment implements ActionMode.Callback, SearchView.OnQueryTextListener,
        CategoryListener2, ItemCallback, Writable, Cancellable {
	/** Number of super-categories; section tabs are shown when positive. */
	static final int superCategories;
	/** Style of category display. */
	static final int storeCategoryDisplay;
	/** Enable tab indicator that is colored after the banner. */
	static final boolean dynTabIndicator;
	/** {@code true} to enable sort order modes; {@code false} otherwise. */
	static final boolean enableSort;
	
	static {
		// Read once at class load from the application's resources, so these flags stay fixed for
		// the life of the process.
		Resources resources = Ralralio.getInstance().getResources();
		superCategories = resources.getInteger(R.integer.super_categories);
		storeCategoryDisplay = resources.getInteger(R.integer.store_category_display);
		dynTabIndicator = resources.getBoolean(R.bool.store_dyn_tab_ind);
		enableSort = resources.getBoolean(R.bool.store_enable_sort);
	}
	
	StoreCategoryInfo[] categories = new StoreCategoryInfo[0];  // Keep state also when views destroyed
	/**
	 * searchView and actionMode are non-null only while search is open; searchQuery outlives them
	 * so a reopened search shows the last text.
	 */
	CharSequence searchQuery; SearchView searchView; ActionMode actionMode;
	
	DropdownPopup popover;
	PagerSlidingTabStrip sectionTabStrip;
	ViewPager pager;
	ProgressBar progressBar;
	View errorGroup;
	TextView errorText;
	/**
	 * Delayed reload posted by onResume, kept so onPause can cancel it; ReloadTask clears it when
	 * it runs.
	 */
	Runnable reloadTask;
	
	Bitmap banner;
	BroadcastReceiver networkReceiver;
	IntentFilter networkFilter;
	
	/** Current sort ordering as an index into the sort menu identifiers. */
	int sortOrder;
	/** Ordered menu identifiers for sort options. */
	int[] sortMenuIds = {
			R.id.mitem_sort_date,
			R.id.mitem_sort_author,
			R.id.mitem_sort_title
	};
	
	/**
	 * Asks the visible page to show its current category again with the query; closeSearch passes
	 * null to drop the filter.
	 */
	private void searchCurrentPage(String query) {
		StoreFragment2 page = getCurrentCategory();
		if (page != null) page.onCategoriesLoaded(page.curId, page.curName, query);
	}
	
	private void closeSearch(boolean clearQuery) {
		// Finishing the mode leads to onDestroyActionMode, which runs closeSearch(true); either
		// path saves the typed query before searchView is released.
		if (actionMode != null) actionMode.finish();
		if (searchView != null) searchQuery = searchView.getQuery();
		searchView = null; actionMode = null;
		if (clearQuery) searchCurrentPage(null);
	}
	
	private void openSearch() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// An existing search view is reused; a new one is expanded on the action bar's themed
		// context and seeded with the saved query without submitting it.
		if (searchView == null) {
			searchView = new SearchView(activity.getSupportActionBar().getThemedContext());
			searchView.setInputType(InputType.TYPE_CLASS_TEXT);
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.setQueryHint(getActivity().getString(R.string.search_hint));
			searchView.setQuery(searchQuery, false);
			searchView.setOnQueryTextListener(this);
		}
		// A new action mode starts on every call, carrying the search view as its custom view.
		actionMode = activity.startSupportActionMode(this);
		actionMode.setCustomView(searchView);
		Ralralio.postOnMainDelayed(new SearchKeyboardHider(this), 400L);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		View view = inflater.inflate(R.layout.store_main_view, group, false);
		progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
		progressBar.setVisibility(View.GONE);
		errorGroup = view.findViewById(R.id.error_group);
		errorText = (TextView) errorGroup.findViewById(R.id.error_text);
		errorGroup.findViewById(R.id.button_retry).setOnClickListener(new RetryClickListener(this));
		
		/* Set up page area */
		pager = (ViewPager) view.findViewById(R.id.pager);
		// Each new view gets a fresh adapter over the kept categories; the pager asks
		// SearchClosedCheck, which is ready only while searchView is null.
		pager.setAdapter(new StorePagerAdapter(this, getChildFragmentManager()));
		((StoreCategoryPager) pager).setDelegate(new SearchClosedCheck(this));
		
		/* Set up section names */
        if (superCategories > 0) {
        	// Tabs exist only with a positive super-category count; they become the action bar's
        	// custom view and are removed in onDestroyView.
        	sectionTabStrip = (PagerSlidingTabStrip) inflater.inflate(R.layout.store_section_bar, group, false);
        	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setCustomView(sectionTabStrip);
			actionBar.setDisplayShowCustomEnabled(true);
			sectionTabStrip.setViewPager(pager);
			sectionTabStrip.setOnPageChangeListener(new CategoryPageListener(this));
			
			/* Set default indicator color at 50% strength */
			int defaultColor = sectionTabStrip.getTextColor();
	        // Alpha 128 of 255 keeps the text color's RGB at about half opacity for the dividers.
	        int dividerColor = Color.argb(128, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor));
	        sectionTabStrip.setDividerColor(dividerColor);
        }
		return view;
	}
	
	/** Sets a store banner for the entire store. */
	final void setBanner(Bitmap banner) {
		this.banner = banner;
		// Every child page receives the bitmap, null included, and each child is cast to
		// StoreFragment2, so the child manager must hold only such pages.
		List<Fragment> fragments = getChildFragmentManager().getFragments();
    	if (fragments != null) for (Fragment fragment : fragments) {
    		if (fragment != null) ((StoreFragment2) fragment).setBanner(this.banner);
    	}
    	/* Generate dynamic tab indicator color */
    	if (this.banner != null && dynTabIndicator && sectionTabStrip != null)
    		Ralralio.executeTask(new DominantColorTask(this), new Bitmap[] { this.banner });
	}

	/**
	 * Clearing actionMode first stops closeSearch from finishing the mode that is already being
	 * destroyed; the query is saved and the page reloaded without it.
	 */
	@Override public final void onDestroyActionMode(ActionMode mode) { actionMode = null; closeSearch(true); }
	
	@Override public final void onPrepareOptionsMenu(Menu menu) {
		// The category item stays visible only for display style 2 with a current page whose root
		// category has subcategories.
		StoreFragment2 page = getCurrentCategory();
		/* Category menu */
		if (storeCategoryDisplay != 2) {
			menu.findItem(R.id.mitem_category).setVisible(false);
		} else {
			boolean hasSub = page != null && page.category.subcategories.length > 0;
			if (!hasSub) menu.findItem(R.id.mitem_category).setVisible(false);
		}
		/* Sort menu */
		if (enableSort) {
			// With no page or a loading page, sorting is disabled and the first option is shown
			// checked; otherwise the saved index, kept within sortMenuIds by onCreate and
			// onOptionsItemSelected, is checked.
			if (page == null || page.loading) {
				menu.setGroupEnabled(R.id.mgroup_sort, false);
				menu.findItem(sortMenuIds[0]).setChecked(true);
			} else {
				menu.setGroupEnabled(R.id.mgroup_sort, true);
				menu.findItem(sortMenuIds[sortOrder]).setChecked(true);
			}
		} else {
			menu.setGroupVisible(R.id.mgroup_sort, false);
		}
	}
	
	@Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.store_inapp_fragment, menu);
	}

	@Override public final void showPopover(View view) {
		if (popover == null) popover = new DropdownPopup(getActivity());
		popover.setContentView(view);
		popover.setPopupWidth(R.dimen.popover_width);
		
		/* Anchor the popover to the action bar container */
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		View decorView = activity.getWindow().getDecorView();
		// getIdentifier returns 0 when the platform lacks the id, so the lookup falls back to the
		// app's own id.
		int actionBarContainer = decorView.getResources().getIdentifier("action_bar_container", "id", "android");
		View anchor = null;
		if (actionBarContainer > 0) {
			anchor = decorView.findViewById(actionBarContainer);
		} else {
			/* Fall back to the compat action bar container */
			anchor = decorView.findViewById(R.id.action_bar_container);
		}
		// The anchor's width is passed as the horizontal offset; without an anchor the popover
		// sits at the view's top right, below the action bar height.
		if (anchor != null) {
			popover.showAsDropDown(anchor, anchor.getWidth(), 0);
		} else {
			popover.showAtLocation(getView(), Gravity.TOP | Gravity.RIGHT, 0, activity.getSupportActionBar().getHeight());
		}
	}

	@Override public final void onItem(StoreFragment2 page) {
		// Only updates from the visible page rebuild the options menu; offscreen pages are
		// ignored.
		if (isViewReady() && getCurrentCategory() == page) {
			FragmentActivity activity = getActivity();
			if (activity instanceof AppCompatActivity)
				((AppCompatActivity) activity).supportInvalidateOptionsMenu();
		}
	}
	
	/** Begins an asynchronous store refresh. */
	public final void refreshCategories(boolean forceReload, final boolean showResults) {
		// Every branch touches view fields, so nothing happens without a view.
		if (!isViewReady()) return;
		Resources r = Ralralio.getInstance().getResources();
		/* Mandatory login before requests */
		if (r.getBoolean(R.bool.is_warehouse) && !StoreApi2.isLoggedIn()) {
			// Warehouse mode without login shows neither progress nor error: the list is emptied
			// and the pager rebuilt with no pages.
			progressBar.setVisibility(View.GONE);
			errorGroup.setVisibility(View.GONE);
			categories = new StoreCategoryInfo[0];
			resetAdapter();
		} else if(!Ralralio.getInstance().isNetworkAvailable()) {
			// Offline, existing pages stay; the no-internet panel appears only when nothing is
			// shown.
			progressBar.setVisibility(View.GONE);
			if (categories.length == 0) {
				errorText.setText(R.string.error_no_internet);
				errorGroup.setVisibility(View.VISIBLE);
			}
		} else {
			/* Perform network load */
			errorGroup.setVisibility(View.GONE);
			
			// Display style 0 makes one local entire-catalog page, rebuilt only when forced or
			// when the list is empty, so repeated refreshes keep it.
			if (storeCategoryDisplay == 0) {
				/* The store entire catalogue does not use remote categories */
				progressBar.setVisibility(View.GONE);
				if (forceReload || categories.length == 0) {
					Object dummy[] = new StoreCategoryInfo[] { new StoreCategoryInfo(
							Ralralio.getInstance().getString(R.string.entire_catalog)
					)};
					// The cast holds because the cloned array's runtime type is
					// StoreCategoryInfo[], not Object[].
					categories = (StoreCategoryInfo[]) ArrayUtils.clone(dummy);
					resetAdapter();
				}
			} else {
				/* Show progress when nothing is displayed yet or on explicit refresh */
				if (categories.length == 0 || showResults) progressBar.setVisibility(View.VISIBLE);
				// CategoryLoadCallback later stores the result and decides whether to rebuild the
				// pager.
				StoreApi2.getEnhancedCategories(new CategoryLoadCallback(this, forceReload, showResults));
			}
		}
	}
	
	@Override public final boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
	
	@Override public final boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
	
	@Override public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// indexOf yields -1 for items outside sortMenuIds, so sort choices are found by position;
		// mitem_sort_title gives index 2.
		int index = ArrayUtils.indexOf(sortMenuIds, itemId);
		if (index >= 0) {
			sortOrder = index;
			Context context = Ralralio.getInstance();
			// commit() writes synchronously, so onCreate reads the new value on the next creation.
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putInt("SortOrder.store", sortOrder).commit();
			item.setChecked(true);
			List<Fragment> fragments = getChildFragmentManager().getFragments();
	    	if (fragments != null) for (Fragment fragment : fragments) {
	    		if (fragment != null) {
	    			StoreFragment2 page = (StoreFragment2) fragment;
	    			// Each page rereads the order; pages with a view re-sort their current items
	    			// in place with their comparator instead of reloading.
	    			page.loadSortOrder();
	    			if (page.isViewReady()) {
	    				Map[] bundles = page.adapter.items;
	    				if (bundles != null) {
	    					Arrays.sort(bundles, page.comparator);
	    					page.adapter.setItems(bundles);
	    				}
	    			}
	    		}
	    	}
		} else if (itemId == R.id.mitem_category) {
			StoreFragment2 page = getCurrentCategory();
			if (page != null) {
				// The root category is used when the page is at it; otherwise findParentById
				// searches from it, and no popover appears if it finds nothing.
				StoreCategoryInfo info = page.category.id == page.curId ? page.category :
						StoreCategoryInfo.findParentById(page.category, page.curId);
				if (info != null) showPopover(StoreCategoryAdapter.createView(
						page.getActivity(), page.category, info, page.curId, page.buffer, new CategorySelectListener(page, this)
				));
			}
		} else if (itemId == R.id.mitem_search_store) {
			openSearch();
		} else if (itemId == R.id.mitem_refresh) {
			// showResults makes the progress bar appear over shown content and lets an unchanged
			// list reload the current page.
			refreshCategories(false, true);
		}
		return true;
	}
	
	/** Hides the keyboard and searches the current page on submission. */
	@Override public final boolean onQueryTextSubmit(String text) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		searchCurrentPage(text);
		return true;
	}
	
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle); setHasOptionsMenu(true);
		Context context = Ralralio.getInstance();
		// The saved index is clamped: with three sort ids, a stored 5 or -1 becomes 0.
		sortOrder = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("SortOrder.store", 0);
		if (sortOrder < 0 || sortOrder >= sortMenuIds.length) sortOrder = 0;
		/* Network change filters */
		networkFilter = new IntentFilter();
		networkFilter.addAction("Ralralio.NETWORK_STATUS_ON");
        networkFilter.addAction("Ralralio.USER_LOG_IN");
        networkFilter.addAction("Ralralio.USER_LOG_OUT");
        networkReceiver = new StoreNetworkReceiver(this);
	}
	
	@Override public final boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
	@Override public final boolean onQueryTextChange(String text) { return false; }
	
	@Override
	public final void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(Ralralio.getInstance())
				.registerReceiver(networkReceiver, networkFilter);
		// While logged in, this does nothing if a banner is already held.
		refreshBanner();
		if (categories.length > 0) {
			/* Categories already presented; defer the reload */
			reloadTask = new ReloadTask(this);
			// With pages already shown the reload waits: the delay evaluates to 3000 ms, and the
			// task is kept so onPause can cancel it.
			Ralralio.postOnMainDelayed(reloadTask, Math.max(1000, 3000));
		} else {
			/* No categories presented yet; load immediately */
			refreshCategories(false, false);
		}
	}
	
	@Override
	public final void onPause() {
		if (reloadTask != null) {
			Ralralio.cancelOnMainThread(reloadTask);
			reloadTask = null;
		}
		// Search is torn down on pause after saving the typed query.
		closeSearch(false);
		LocalBroadcastManager.getInstance(Ralralio.getInstance()).unregisterReceiver(networkReceiver);
		super.onPause();
	}

	@Override
	public final void onDestroyView() {
		// The tab strip lives in the action bar, outside this view, so it is detached here;
		// nulling pager makes isViewReady false for late callbacks.
		if (sectionTabStrip != null) {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setCustomView((View) null);
			actionBar.setDisplayShowCustomEnabled(false);
		}
		sectionTabStrip = null;
		pager = null; progressBar = null; errorGroup = null; errorText = null;
		super.onDestroyView();
	}
	
	/** Reloads the entire store and forces full download. */
	final void reloadAll() {
		refreshBanner();
		refreshCategories(true, false);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// refreshBanner skips when a banner is held, so clearing it makes the banner load again at
		// the new screen width.
		this.banner = null;
		refreshBanner();
	}
	
	/** Used for threads to know whether the fragment view is initialized. */
	final boolean isViewReady() { return pager != null; }

	/** Opens the search view unless an action mode is already shown. */
	@Override public final boolean isCancelled() {
		if (actionMode == null) openSearch();
		return true;
	}

	@Override public final void dismissPopover() { if (popover != null) popover.dismiss(); }

	/** Returns the current full screen width, or 0 without an activity. */
	final int getWindowWidth() {
		int windowWidth = 0;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Point size = new Point();
			SystemUi.getFullScreenSize(activity, size);
			windowWidth = size.x;
		}
		return windowWidth;
	}
	
	/**
	 * Attempts to asynchronously refresh the global store banner if
	 * the U.I. supports a banner, the configured banner source is 1
	 * and the user is logged in; otherwise removes the cached banner.
	 */
	final void refreshBanner() {
		Resources r = getResources();
		if (!r.getBoolean(R.bool.store_banner_visible)) return;
		int bannerTarget = r.getInteger(R.integer.store_banner_source);
		if (bannerTarget != 1) return;
		// The cache name includes the store id, so each store keeps its own banner file.
		File bannerFile = new File(getActivity().getCacheDir(), "_store_banner-" + StoreApi2.getStoreId());

		if (StoreApi2.isLoggedIn()) {
			// A held banner means no work; a cached file is decoded in the background, otherwise
			// the store details are fetched and BannerUrlCallback downloads into this same file.
			if (this.banner == null) {
				if (bannerFile.exists()) {
					/* Asynchronously decode and scale cached banner */
					Ralralio.executeTask(
							new BannerDecodeTask(this, bannerFile),
							new Integer[] { getWindowWidth(), 1 }
					);
				} else {
					/* No banner found on local storage */
					StoreApi2.getStoreDetailedInfo(new BannerUrlCallback(this, bannerFile));
				}
			}
		} else {
			/* User is not logged in */
			bannerFile.delete();
			// Logout deletes the cached file and clears the banner from every page, so the next
			// login fetches it again.
			setBanner(null);
		}
	}
	
	/** Attempts to initialize the view pager on the specified list. */
	final void resetAdapter() {
		// pager is used directly, so callers must check isViewReady first; a new adapter rebuilds
		// the pages from the current categories.
		pager.setAdapter(new StorePagerAdapter(this, getChildFragmentManager()));
		if (sectionTabStrip != null) sectionTabStrip.notifyDataSetChanged();
	}
	
	/** Returns the currently selected page in the view pager. */
	final StoreFragment2 getCurrentCategory() {
		if (pager != null) {
			int index = pager.getCurrentItem();
			// The index is checked against categories, so an empty list or an index past a
			// shrunken list gives null.
			if (index >= 0 && index < categories.length)
				return (StoreFragment2) pager.getAdapter().instantiateItem(pager, index);
		}
		return null;
	}

	/** If currently at the correct category, loads a pending search. */
	@Override public final boolean isWritable() {
		StoreFragment2 page = getCurrentCategory();
		// A pending search runs only when the visible page is loading with its reload flag set;
		// true means it was dispatched with the page's saved searchText.
		if (page != null && page.loading && page.reload) {
			page.onCategoriesLoaded(page.curId, page.curName, page.searchText);
			return true;
		}
		return false;
	}
}
