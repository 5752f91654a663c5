/*
 * Shows the library as a drag-sortable list fed by a cursor loader over installed books, with an
 * optional store banner, an options menu and an edit action mode. onCreate builds the
 * LibraryCursorAdapter and starts the loader, onCreateView attaches that adapter to the list, and
 * the loader callbacks swap cursors into it. Between onResume and onPause a
 * LibraryBroadcastReceiver refreshes the adapter on broadcasts. Edit mode enables dragging, sets
 * the adapter's editMode and removes item clicks, while DragDropListener forwards the moves.
 */
package com.ralralio.common.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.BoolResources;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.AccountActivity;
import com.ralralio.common.store.PurchaseHistoryActivity;
import com.ralralio.common.store.TokenEntryDialog;
import com.ralralio.common.utility.DragSortListView;

import java.io.File;

public class LibraryFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks, android.support.v7.view.ActionMode.Callback {

    /**
     * Built once in the constructor with the four actions LibraryBroadcastReceiver handles, and
     * reused on every registration.
     */
    IntentFilter filter;
    /**
     * Kept in a field so onDestroyActionMode can restore it after onCreateActionMode clears it.
     */
    AdapterView.OnItemClickListener itemClickListener;
    BroadcastReceiver receiver;
    /**
     * Assigned in onCreate, so the receiver, listeners and lifecycle methods that read it need
     * onCreate to have run first.
     */
    LibraryCursorAdapter adapter;
    
    public LibraryFragment() {
    	super();
    	itemClickListener = new LibraryItemClickListener(this);
    	filter = new IntentFilter();
    	filter.addAction("Document.StateChanged");
    	filter.addAction("BookUpdater.InfoChanged");
    	filter.addAction("Ralralio.NETWORK_STATUS_ON");
    	filter.addAction("Ralralio.NETWORK_STATUS_OFF");
    	receiver = new LibraryBroadcastReceiver(this);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // LibraryTouchListener reads the adapter through the fragment only when a touch arrives,
        // by which time this field is set.
        adapter = new LibraryCursorAdapter(getActivity(), new LibraryTouchListener(this));
        // obtain the loader manager, creating it on first use; it needs the fragment attached to
        // an activity.
        android.support.v4.app.LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 is the only loader. If a loader with this id already exists it is reused
        // rather than created again through onCreateLoader.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.library_listview, container, false);

        Resources res = inflater.getContext().getResources();
        final DragSortListView list = (DragSortListView) view.findViewById(android.R.id.list);
        // The banner is added as a non-selectable header. Its position yields no cursor from
        // getItemAtPosition, which LibraryItemClickListener checks for.
        if (res.getBoolean(BoolResources.lib_banner_visible)) {
            final View banner = inflater.inflate(LayoutIds.library_banner, list, false);
            list.addHeaderView(banner, null, false);
            // The store counts as shared unless the login type is 3 or the build is a warehouse.
            // The banner gets a click listener only with navigation UI 0 and either a non-zero
            // embedded store type or a shared store. For example, login type 3 with store type 0
            // leaves the banner inert.
            boolean isSharedStore = (res.getInteger(IntegerIds.login_type) != 3 && !getResources()
                    .getBoolean(BoolResources.is_warehouse));
            if (res.getInteger(IntegerIds.navigation_ui) == 0
                    && (res.getInteger(IntegerIds.embedded_store_type) != 0 || isSharedStore)) {
                banner.setOnClickListener(new StoreOpenClickListener(this));
            }
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
        list.setDropListener(new DragDropListener(this));

		// show the warning when built with the development manager
	    if (ExpiryNotifier.class.getName().endsWith("DRMManager")) {
		    View versionText = view.findViewById(ViewIds.warning_dev_build);
		    versionText.setVisibility(View.VISIBLE);
		    versionText.setOnLongClickListener(new DevBuildLongClickListener(this));
	    }
        return view;
    }
    
    @Override
	public final void onResume() {
    	super.onResume();
        // secret activation of Super User Mode - through UI.
        final TextView warning = (TextView) getView().findViewById(ViewIds.warning_dev_build);
        // This applies only while the warning is still hidden, so a development build keeps its
        // DevBuildLongClickListener. Otherwise, at secret level 10 or more, the warning is
        // relabelled and given BookLongClickListener. getView must be non-null and must contain
        // the warning view.
        if (warning.getVisibility() != View.VISIBLE && Ralralio.getInstance().secretLevel >= 10) {
        	warning.setText("Super User Mode");
        	warning.setVisibility(View.VISIBLE);
        	warning.setOnLongClickListener(new BookLongClickListener(this));
        }
        // Registered on every call. It pairs with the unregister in onPause(), so broadcasts arrive
        // only between the two calls.
        android.support.v4.content.LocalBroadcastManager.getInstance(Ralralio.getInstance()).registerReceiver(receiver, filter);
    }

    @Override
	public final void onPause() {
        // Unregisters before the superclass call, mirroring registration after it in onResume().
        android.support.v4.content.LocalBroadcastManager.getInstance(Ralralio.getInstance()).unregisterReceiver(receiver);
	    super.onPause();
    }

    @Override
    public final android.support.v4.content.Loader onCreateLoader(final int id, final Bundle args) {
        // Selects only rows with InstState=1, with the columns BookItemFull needs, highest
        // SortOrder first.
        return new android.support.v4.content.CursorLoader(getActivity(),
                DataProvider.getContentUri("Book"),
                /* projection */ BookItemFull.getFullColumnNames(),
                "InstState=1", null,
                "SortOrder DESC");
    }

    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader loader, final Object data) {
        // swapCursor hands the new cursor to the adapter without closing the old one, which stays
        // with the loader to close.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public final void onLoaderReset(final android.support.v4.content.Loader loader) {
        // Dropping the cursor on reset keeps the adapter from reading one the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(ScreenIds.library_fragment, menu);
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        // hide "Back to Book" if nothing is available
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        String path = prefs.getString("LastViewedBook.library", null);
        if (path == null || !(new File(path)).exists()) {
            menu.findItem(ViewIds.mitem_back_to_book).setVisible(false);
        }

        // initialize feature visibility state
        Resources res = Ralralio.getInstance().getResources();
        boolean isOnline = Ralralio.getInstance().isNetworkAvailable();

        // With navigation UI not 0, both store and downloads are hidden. With login type 3, store
        // is hidden and downloads is enabled only when online. Otherwise store is enabled only
        // when online and downloads is hidden.
        if (res.getInteger(IntegerIds.navigation_ui) != 0) {
            menu.findItem(ViewIds.mitem_go_store).setVisible(false);
            menu.findItem(ViewIds.mitem_downloads).setVisible(false);
        } else if (res.getInteger(IntegerIds.login_type) == 3) {
            menu.findItem(ViewIds.mitem_go_store).setVisible(false);
            menu.findItem(ViewIds.mitem_downloads).setEnabled(isOnline);
        } else {
            menu.findItem(ViewIds.mitem_go_store).setEnabled(isOnline);
            menu.findItem(ViewIds.mitem_downloads).setVisible(false);
        }
        if (res.getBoolean(BoolResources.mod_nubookcode)) {
            menu.findItem(ViewIds.mitem_nubookcode).setEnabled(isOnline);
        } else {
            menu.findItem(ViewIds.mitem_nubookcode).setVisible(false);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        boolean handled = false;
        if (menuItemId == ViewIds.mitem_go_store) {
            // Network is checked again at click time, since the enabled state was set when the
            // menu was prepared. When offline a short toast is shown and the item still counts as
            // handled.
            if (Ralralio.getInstance().isNetworkAvailable()) {
                Activity activity = getActivity();
                activity.startActivity(new Intent(activity, AccountActivity.class));
            } else {
                Toast.makeText(getActivity(), getString(StringIds.error_no_internet), Toast.LENGTH_SHORT).show();
            }
            handled = true;
        } else if (menuItemId == ViewIds.mitem_downloads) {
            if (Ralralio.getInstance().isNetworkAvailable()) {
                Activity activity = getActivity();
                activity.startActivity(new Intent(activity, PurchaseHistoryActivity.class));
            } else {
                Toast.makeText(getActivity(), getString(StringIds.error_no_internet), Toast.LENGTH_SHORT).show();
            }
            handled = true;
        } else if (menuItemId == ViewIds.mitem_nubookcode) {
            if (Ralralio.getInstance().isNetworkAvailable()) {
                new TokenEntryDialog().show(getActivity());
            } else {
                Toast.makeText(getActivity(), getString(StringIds.error_no_internet), Toast.LENGTH_SHORT).show();
            }
            handled = true;
        } else if (menuItemId == ViewIds.mitem_edit) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(this);
            handled = true;
        } else if (menuItemId == ViewIds.mitem_back_to_book) {
            // open last viewed book in this context
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            String path = prefs.getString("LastViewedBook.library", null);
            // This repeats the menu's path check. If the file has disappeared since, the click
            // opens nothing but is still reported as handled.
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    Ralralio.getInstance().openBook(file, getActivity());
                }
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public final boolean onCreateActionMode(final android.support.v7.view.ActionMode mode, final Menu menu) {
        final DragSortListView list = (DragSortListView) getView().findViewById(android.R.id.list);
        list.setDragEnabled(true);
        // Removing item clicks stops taps from opening books during editing.
        // LibraryItemClickListener also returns early on editMode.
        list.setOnItemClickListener(null);
        adapter.editMode = true;
        // Redraws every row so the adapter renders them with editMode on.
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public final boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, final MenuItem item) {
        // No action items are handled here, and every click is reported as handled.
        return true;
    }

    @Override
    public final void onDestroyActionMode(final android.support.v7.view.ActionMode mode) {
        adapter.editMode = false;
        adapter.notifyDataSetChanged();
        DragSortListView list = (DragSortListView) getView().findViewById(android.R.id.list);
        list.setDragEnabled(false);
        list.setOnItemClickListener(itemClickListener);
    }

    @Override
    public final boolean onPrepareActionMode(final android.support.v7.view.ActionMode mode, final Menu menu) {
        // Returns false because nothing in the action mode menu changes after it is created.
        return false;
    }

}
