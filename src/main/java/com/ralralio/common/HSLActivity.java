/*
 * Hosts the app's main navigation, chosen by the navigation_ui integer resource: 1 builds a
 * sliding drawer, 2 builds action-bar tabs, and any other value places a single LibraryFragment in
 * the window. In drawer and tab modes, onCreate builds a list of DrawerItem entries from resource
 * flags and reattaches fragments that the FragmentManager already holds under each item's key. It
 * then filters out the "downloads" entry when there are no pending download ids, and picks the
 * first view from the "CurrentView.store" preference. Lifecycle callbacks schedule background
 * work: onStart triggers a library import at most every ten minutes, onResume creates the purchase
 * sync checker and may post an update check, and onPause cancels both posted tasks. The
 * package-private methods are called back by receivers and listeners that this activity constructs
 * with a reference to itself.
 */
package com.ralralio.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.library.ExpiryNotifier;
import com.ralralio.common.library.LibraryFragment;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.library.UpdateCheckRunnable;
import com.ralralio.common.store.AboutFragment;
import com.ralralio.common.store.AccountFragment;
import com.ralralio.common.store.ActionHandler;
import com.ralralio.common.store.PendingDownloadActivity;
import com.ralralio.common.store.PurchaseSyncChecker;
import com.ralralio.common.store.StoreWebFragment;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.Cancellable;
import com.ralralio.common.utility.Writable;

import java.util.ArrayList;

@SuppressWarnings("javadoc")
public class HSLActivity extends BaseActivity {
	DrawerLayout drawerLayout;
	ListView    drawerList;
	android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	/**
	 * Created in onResume when null and cancelled and cleared in onPause, so each resume after a
	 * pause builds a fresh checker.
	 */
	PurchaseSyncChecker syncTask = null;
	Runnable pendingRunnable = null;
	/**
	 * Looked up first by currentFragment; when it is null or matches no fragment, the first
	 * visible fragment is used instead.
	 */
	String fragmentTag;
	DrawerItem[] menuItems;
	String storeTag, accountTag, purchasesTag;
	/**
	 * When null or empty, filterMenuItems drops the "downloads" entry; openPendingDownloads only
	 * acts when this is non-null.
	 */
	String[] pendingDownloadIds;
	/**
	 * Set by the first back press in drawer mode; a second press while it is still set lets the
	 * base class handle back.
	 */
	boolean backPressedOnce = false;
	/**
	 * Wall-clock time of the last import trigger in onStart, saved and restored under
	 * "LastStartActDone" so recreating the activity keeps the ten-minute window.
	 */
	long lastStartTime = 0;

	/**
	 * Used by onPrepareOptionsMenu to hide every action while the drawer is open and show them
	 * again when it closes.
	 */
	static private void setMenuItemsVisible(Menu menu, boolean visible) {
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setVisible(visible);
		}
	}

	/**
	 * Returns the array unchanged when pending ids exist; otherwise builds a new array without
	 * "downloads" entries, leaving the input untouched. For example, keys home, library, downloads
	 * with no pending ids give home, library.
	 */
	private DrawerItem[] filterMenuItems(DrawerItem[] items) {
		if (pendingDownloadIds == null || pendingDownloadIds.length <= 0) {
			ArrayList<DrawerItem> visible = new ArrayList<DrawerItem>(
					items.length);
			for (DrawerItem item : items) {
				if (!"downloads".equals(item.key))
					visible.add(item);
			}
			items = visible.toArray(new DrawerItem[visible.size()]);
		}
		return items;
	}

	/**
	 * Only FragmentMenuItem entries become tabs, and each item also serves as its own tab
	 * listener. Tabs are added unselected so that only the final selectTab call fires a selection.
	 */
	private void setupActionBarTabs(final DrawerItem[] items) {
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		// tabs navigation mode
		ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_TABS);
		// Filled alongside each added tab, so an index in keys equals that tab's position.
		ArrayList<String> keys = new ArrayList<String>(items.length);
		for (DrawerItem item : items) {
			if (item instanceof FragmentMenuItem) {
				android.support.v7.app.ActionBar.Tab tab = ab.newTab();
				tab.setText(item.title);
				tab.setTabListener((android.support.v7.app.ActionBar.TabListener) item);
				ab.addTab(tab, false);
				keys.add(item.key);
			}
		}

		// For example, with tabs home and library and a stored key of "library", position 1 is
		// selected; a missing or unknown key leaves position 0.
		int selectedPosition = 0;
		String lastViewKey = PreferenceManager.getDefaultSharedPreferences(
				Ralralio.getInstance()).getString("CurrentView.store", null);
		if (lastViewKey != null) {
			final int i = keys.indexOf(lastViewKey);
			if (i >= 0)
				selectedPosition = i;
		}
		ab.selectTab(ab.getTabAt(selectedPosition));
	}

	private Fragment currentFragment() {
		Fragment f = null;
		if (fragmentTag != null)
			f = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (f == null) {
			// search from the top of stack...
			for (Fragment g : getSupportFragmentManager().getFragments()) {
				// The fragment list can hold null slots, so they are skipped before checking
				// visibility.
				if (g != null && g.isVisible()) {
					return g;
				}
			}
		}
		return f;
	}

	@Override
	protected final BroadcastReceiver createReceiver(IntentFilter filter) {
		// Six actions are added to the given filter, and the returned receiver is bound to this
		// activity so it can call the package-private update methods.
		filter.addAction("Library.BOOK_IMPORT_STARTED");
		filter.addAction("Library.BOOK_IMPORT_DONE");
		filter.addAction("Ralralio.NETWORK_STATUS_ON");
		filter.addAction("Ralralio.NETWORK_STATUS_OFF");
		filter.addAction("Ralralio.USER_LOG_IN");
		filter.addAction("Ralralio.USER_LOG_OUT");
		return new HslActivityReceiver(this);
	}

	@Override
	public final android.support.v7.view.ActionMode startSupportActionMode(android.support.v7.view.ActionMode.Callback callback) {
		// Every support action mode started here gets the caller's callback wrapped together with
		// this activity before the base implementation sees it.
		callback = new ActionModeCallbackWrapper(this, callback);
		return super.startSupportActionMode(callback);
	}

	/**
	 * Filter and post update the current menu adapter
	 * @param isStructureChange items addition/deletion
	 */
	final void updateMenuAdapter(boolean isStructureChange) {
		// drawerList and its adapter exist only in drawer mode, so in the other modes this does
		// nothing.
		if (drawerList != null) {
			final DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
			if (adapter != null) {
				if (isStructureChange) {
					// A structural change re-filters the full menuItems, so the downloads row
					// appears or disappears; otherwise the existing rows are only redrawn.
					adapter.items = filterMenuItems(menuItems);
					adapter.notifyDataSetChanged();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows or hides the indeterminate progress bar of the drawer layout while books are imported;
	 * the other navigation modes have no such view.
	 */
	final void setImportInProgress(boolean inProgress) {
		final View progress = findViewById(ViewIds.load_progress);
		if (progress != null)
			progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
	}

	/**
	 * Network-dependent menu items and the drawer's account row are rebuilt.
	 */
	final void refreshNetworkState() {
		supportInvalidateOptionsMenu();
		updateMenuAdapter(false);
	}

	/**
	 * The options menu is prepared again, so its items are hidden while the drawer is open.
	 */
	final void onDrawerToggled() {
		supportInvalidateOptionsMenu();
	}

	final void openPendingDownloads() {
		if (pendingDownloadIds != null)
			PendingDownloadActivity.start(this, pendingDownloadIds, false);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		// Request code 2 with RESULT_OK fetches downloads through importListener; other codes and
		// results are ignored here.
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				PurchaseSyncChecker.fetchDownloads(importListener);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// When the current fragment reports itself writable, the press is consumed here and the
		// exit flag is reset. In drawer mode, a first press only shows a toast and sets the flag,
		// and a later press before the flag is cleared exits. Other modes go straight to the
		// default handling.
		final Fragment f = currentFragment();
		// writable has highest priority
		if (f instanceof Writable
				&& ((Writable) f).isWritable()) {
			backPressedOnce = false;
		} else if (!backPressedOnce
				&& getResources().getInteger(IntegerIds.navigation_ui) == 1) {
			backPressedOnce = true;
			Toast.makeText(this, StringIds.press_again_to_exit, Toast.LENGTH_SHORT).show();
			Ralralio.postOnMainDelayed(new ResetFlagRunnable(this), 3000);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle exists only in drawer mode.
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set, so this and the store
		// and sub-item features are all requested ahead of setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		final android.support.v7.app.ActionBar ab;
		if (savedInstanceState != null) {
			PurchaseSyncChecker.restoreState(savedInstanceState);
			lastStartTime = savedInstanceState.getLong("LastStartActDone", 0);
		}
		final Resources res = getResources();
		final String storeLabel = res.getString(StringIds.store_label);
		Class<? extends Fragment> embeddedStoreClass = null;
		// An empty store label disables the embedded store; otherwise the store class comes with
		// window feature ids that are requested here.
		if (!storeLabel.isEmpty()) {
			final Pair<Class<? extends Fragment>, int[]> p = Ralralio
					.getInstance().getEmbeddedStoreInfo();
			embeddedStoreClass = p.first;
			if (embeddedStoreClass != null)
				for (int resId : p.second)
					supportRequestWindowFeature(resId);
		}

		final int uiOption = res.getInteger(IntegerIds.navigation_ui);

		// 1: sliding drawer, 2: action bar tabs
		if (uiOption == 2 || uiOption == 1) {
			final int contentId;
			// The drawer layout has its own content frame, while tab mode puts fragments into the
			// whole window.
			if (uiOption == 1)
				contentId = ViewIds.content_frame;
			else
				// use the entire window
				contentId = android.R.id.content;

			// The order of additions below is the order of drawer rows and tabs: home, store,
			// library, one of account, downloads or purchases, then about.
			final ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

			final String warehouseLabel = res.getString(StringIds.home_label);
			if (!warehouseLabel.isEmpty()) {
				items.add(new FragmentMenuItem(this, "home",
						StoreWebFragment.class, warehouseLabel,
						DrawableIds.home, contentId));
			}

			if (embeddedStoreClass != null) {
				items.add(new FragmentMenuItem(this, "store",
						embeddedStoreClass, storeLabel,
						DrawableIds.store_shopping, contentId));
			}

			items.add(new FragmentMenuItem(this, "library",
					LibraryFragment.class, res.getString(StringIds.library),
					DrawableIds.bookshelf, contentId));

			// Exactly one of the three rows is added: an account page takes precedence over the
			// warehouse flag, and purchases is the fallback.
			if (res.getBoolean(BoolResources.has_account_page)) {
				items.add(new FragmentMenuItem(this, "account",
						AccountFragment.class, res.getString(StringIds.account),
						DrawableIds.identity, contentId));
			} else if (res.getBoolean(BoolResources.is_warehouse)) {
				items.add(new BadgeDrawerItem(this, "downloads",
						res.getString(StringIds.downloads),
						DrawableIds.store_downloads));
			} else {
				items.add(new PurchaseHistoryItem(this, "purchases",
						res.getString(StringIds.downloads),
						DrawableIds.store_downloads));
			}

			if (!res.getString(StringIds.about_url).isEmpty()) {
				FragmentMenuItem about = new FragmentMenuItem(this, "about",
						AboutFragment.class,
						res.getString(StringIds.about_store),
						DrawableIds.store_about, contentId);
				// The id is appended to this item's window features so that the loop below
				// requests it along with the others.
				about.subItemIds = org.apache.commons.lang3.ArrayUtils.add(about.subItemIds, 2);
				items.add(about);
			}

			{ // resolve fragments
				// After recreation, the manager still holds fragments tagged with each item's key,
				// so the items are pointed at those instances.
				final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
				for (DrawerItem item : items) {
					if (item instanceof FragmentMenuItem) {
						FragmentMenuItem fi = (FragmentMenuItem) item;
						fi.fragment = fm.findFragmentByTag(item.key);
					}
				}
			}

			menuItems = items.toArray(new DrawerItem[items.size()]);

			for (DrawerItem item : menuItems)
				for (int i : item.subItemIds)
					supportRequestWindowFeature(i);

			if (uiOption == 1) {
				// menu known, let's create the activity
				final DrawerItem[] mostVisibleItems = filterMenuItems(menuItems);
				setContentView(LayoutIds.home_with_drawer);
				ab = getSupportActionBar();
				final Resources res2 = getResources();
				// The login row is shown only when there is no account page and the login type is
				// not 3.
				boolean showLogin = !res2.getBoolean(BoolResources.has_account_page)
						&& res2.getInteger(IntegerIds.login_type) != 3;

				final DrawerAdapter adapter = new DrawerAdapter(this,
						LayoutInflater.from(this), mostVisibleItems, showLogin);

				drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);
				drawerToggle = new DrawerToggleListener(
						this, this, drawerLayout,
						DrawableIds.ic_drawer,
						StringIds.drawer_open, StringIds.drawer_close, // labels
						adapter, ab);

				// drawer shadow on the start edge
				final Drawable shadow = drawerLayout.getResources().getDrawable(
						DrawableIds.drawer_shadow);
				drawerLayout.setDrawerShadow(shadow, android.support.v4.view.GravityCompat.START);
				drawerLayout.setDrawerListener(drawerToggle);
				drawerList = (ListView) findViewById(ViewIds.left_drawer);

				drawerList.setOnItemClickListener(new DrawerItemClickListener(this,
						adapter, ab));
				drawerList.setAdapter(adapter);
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowTitleEnabled(true);
				{ // preselect the initial view
					// Offline, the library is preferred; online, the last stored view key is used.
					// Any index outside the visible rows, such as a negative one, falls back to
					// the first row, and nothing is selected when there are no rows.
					int selection;
					if (!Ralralio.getInstance().isNetworkAvailable()) {
						// prefer offline library
						selection = adapter.indexOfItem("library");
					} else {
						// prefer last used
						final SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(Ralralio
										.getInstance());
						final String lastView = pref.getString(
								"CurrentView.store", null);
						selection = adapter.indexOfItem(lastView);
					}

					if (selection >= 0 && selection < mostVisibleItems.length) {
						// jump directly without further index resolution
						drawerList.performItemClick(null, selection, 0);
						ab.setTitle(mostVisibleItems[selection].title);
					} else if (mostVisibleItems.length > 0) {
						// fall back to the first item
						drawerList.performItemClick(null, 0, 0);
						ab.setTitle(mostVisibleItems[0].title);
					}
				}

				final SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(Ralralio.getInstance());
				// The first-run task is posted 500 ms later whenever "HadDrawer" is false or
				// absent.
				if (!pref.getBoolean("HadDrawer", false)) {
					Ralralio.postOnMainDelayed(new DrawerFirstRunTask(this),
							500);
				}
			} else { // !drawer
				final DrawerItem[] visibleItems = filterMenuItems(menuItems);
				setupActionBarTabs(visibleItems);
			}

		} else { // old navigation UI
			// The LibraryFragment is added only on first creation, because on restore the
			// FragmentManager re-adds it. Below Honeycomb it is added every time, after an empty
			// View is set as the content.
			if (savedInstanceState == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (!getResources().getBoolean(BoolResources.home_with_title)) {
					// hide action bar title
					ab = getSupportActionBar();
					ab.setDisplayShowTitleEnabled(false);
				}
	
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					setContentView(new View(this));
				}
	
				final LibraryFragment fragment = new LibraryFragment();
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
						.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// the drawer toggle handles the app icon touch event
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Both tasks were posted to the main thread, so they are cancelled there and cleared so
		// that onResume recreates the checker.
		if (syncTask != null) {
			Ralralio.cancelOnMainThread(syncTask);
			syncTask = null;
		}
		if (pendingRunnable != null) {
			Ralralio.cancelOnMainThread(pendingRunnable);
			pendingRunnable = null;
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restoration makes the drawer indicator match whether the drawer is open.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final android.support.v7.app.ActionBar ab = getSupportActionBar();
		// While the drawer is open, the custom view and every action are hidden and super is
		// skipped; onDrawerToggled invalidates the menu so this runs again on each toggle.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
			ab.setDisplayShowCustomEnabled(false);
			setMenuItemsVisible(menu, false);
			return true;
		}

		if (ab.getCustomView() != null) {
			ab.setDisplayShowCustomEnabled(true);
		}
		setMenuItemsVisible(menu, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, before the sync checker is ensured and regardless of network
		// state.
		ExpiryNotifier.getInstance().run();

		if (syncTask == null) {
			syncTask = new PurchaseSyncChecker(this, importListener);
		}

		if (Ralralio.getInstance().isNetworkAvailable()) {
			BookSyncService.promptSyncSetup(this, new AccountSyncCallback(this, 3000));

			final long nextCheckAt;
			final long checkDelay;
			// A positive secretLevel shortens the interval to one minute with a 3 s delay.
			// Otherwise a stored timestamp T makes the check due after T + 21,600,000 ms (six
			// hours), posted 30 s later; a missing timestamp reads as 0, so the check is due at
			// once.
			if (Ralralio.getInstance().secretLevel > 0) {
				nextCheckAt = 60 * 1000;
				checkDelay = 3000;
			} else {
				nextCheckAt = 6 * 60 * 60 * 1000;
				checkDelay = 30000;
			}
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(Ralralio.getInstance());
			final long checkDue = prefs.getLong("UpdateCheckTimestamp", 0L)
					+ nextCheckAt;
			if (checkDue < System.currentTimeMillis()) {
				Ralralio.postOnMainDelayed(new UpdateCheckRunnable(), checkDelay);
			}
		}
		// Invalidated on every resume so that network-dependent items reflect the current state.
		super.supportInvalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("LastStartActDone", lastStartTime);
		PurchaseSyncChecker.saveState(outState);
	}

	@Override
	public boolean onSearchRequested() {
		final Fragment f = currentFragment();
		// When the current fragment is Cancellable, isCancelled is called on it and the search
		// request is reported as handled.
		if (f instanceof Cancellable) {
			((Cancellable) f).isCancelled();
			return true;
		}
		return super.onSearchRequested();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setSupportProgressBarIndeterminateVisibility(false);

		long nowAt = System.currentTimeMillis();
		// For example, the first start with lastStartTime 0 triggers the import; a start five
		// minutes later is skipped, and one eleven minutes later triggers it again.
		if (lastStartTime + 10 * 60 * 1000 < nowAt) {
			lastStartTime = nowAt;
			LibraryService.startAutoClean();
			startService(new Intent("Library.IMPORT_BOOKS", null, this,
					LibraryService.class));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Auto-clean runs only if more than 3000 ms of uptime have passed since lastOpenedAt;
		// uptime excludes deep sleep, unlike the wall clock used in onStart.
		if (SystemClock.uptimeMillis() - Ralralio.getInstance().lastOpenedAt > 3000) {
			LibraryService.startAutoClean();
		}
	}

	/**
	 * Shared by the sync checker created in onResume and by the download fetch in
	 * onActivityResult.
	 */
	ActionHandler importListener = new LoginActivityCallback(this);

}
