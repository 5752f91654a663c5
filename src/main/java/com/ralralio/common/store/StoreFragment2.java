/*
 * Shows the store's publications for one category or search text in a list or grid, optionally
 * with an info pane in mag mode. onResume sets the comparator and calls loadCategories, which
 * sends a criteria request; FirstPageCallback, or SecondPageCallback for a periodic item, passes
 * the result to showResults. showResults sorts the items, moves the first bundle into the info
 * pane in multi-bundle mode, fills the adapter, updates the section title and notifies an
 * ItemCallback. Requests can finish after the view is destroyed, so every callback checks
 * isViewReady, which is true only while listView is set.
 */
package com.ralralio.common.store;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralio.common.BoolResources;
import com.ralralio.common.IntegerIds;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.HeaderGridView;
import com.ralralio.common.utility.HeaderGridAdapter;
import com.ralralio.common.utility.HeaderViewContainer;
import com.ralralio.common.utility.HeaderViewInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class StoreFragment2 extends Fragment {

    /**
     * Read once when the class loads and formatted with the search text as its only argument.
     */
    static final String searchFormat = Ralralio.getInstance().getResources().getString(StringIds.search_for);

    /**
     * Taken from the "masterCat" argument; it gives the starting id and name when no state was
     * saved.
     */
    StoreCategoryInfo category;
    /**
     * Set by loadSortOrder on each resume, so it is non-null whenever results arrive after a
     * resume.
     */
    Comparator comparator;
    /**
     * Held so that onPause can cancel the delayed refresh.
     */
    Runnable refreshTask;
    /**
     * Shown in the section title and saved together with curId.
     */
    String curName;

    ProgressBar progressBar;
    View errorGroup;
    TextView errorText;
    AbsListView listView;
    StoreCellAdapter adapter;

    Bitmap banner;
    ImageView bannerView;

    TextView sectionTitle;

    /**
     * True when the last showResults call was a multi-bundle page; any switch between the two
     * modes makes showResults treat the items as changed.
     */
    boolean loading;
    StringBuffer buffer = new StringBuffer();
    /**
     * -1 means not chosen yet; onCreate replaces it with the saved id, the category id, or 0.
     */
    int curId = -1;

    /**
     * When non-empty, this takes precedence over curId both in the request and in the section
     * title.
     */
    String searchText;
    boolean reload;
    /**
     * True for publication type 2 on a large-screen profile; in this mode the layout holds the
     * banner in a stub and the list lives in a rebuildable mag view.
     */
    boolean magMode;

    /**
     * Prefers the bundle id: an item with bundleid "b" gives {id: "b", type: "bundleid"}, while
     * one without it gives its bookid under type "bookid".
     */
    static Map bundleParams(Map book) {
        Map params = new HashMap();
        String bundleId = (String)book.get("bundleid");
        if (bundleId != null) {
            params.put("id", bundleId);
            params.put("type", "bundleid");
        }
        else {
            params.put("id", book.get("bookid"));
            params.put("type", "bookid");
        }
        return params;
    }

    /**
     * Two nulls match and a single null does not. If either map has a bundleid, both must have
     * equal bundleids; otherwise both must have equal non-null bookids, so two maps without any
     * ids do not match.
     */
    private static boolean sameBundle(Map bundle1, Map bundle2) {
        if (bundle1 != null) {
            if (bundle2 != null) {
                Object id1 = bundle1.get("bundleid");
                Object id2 = bundle2.get("bundleid");
                if (id1 != null || id2 != null) {
                    return (id1 != null && id2 != null ? id1.equals(id2) : false);
                }
                id1 = bundle1.get("bookid");
                id2 = bundle2.get("bookid");
                return (id1 != null && id2 != null ? id1.equals(id2) : false);
            }
        }
        else if (bundle2 == null) {
            return true;
        }
        return false;
    }

    /**
     * Matches when both arrays are null, or when they have the same length and every pair at the
     * same index matches under sameBundle.
     */
    private static boolean sameBundles(Map[] bundles1, Map[] bundles2) {
        if (bundles1 != null) {
            if (bundles2 != null && bundles1.length == bundles2.length) {
                for (int i = 0; i < bundles1.length; ++i) {
                    if (!sameBundle(bundles1[i], bundles2[i]))
                        return false;
                }
                return true;
            }
        }
        else if (bundles2 == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null once the view is gone, or when the layout has no view with that id, as with
     * containers that only the mag layouts provide.
     */
    private View findBundleView(int viewId) {
        if (isViewReady()) {
            View v = getView();
            return (v != null ? v.findViewById(viewId) : null);
        }
        return null;
    }

    /**
     * An empty array still counts as having items, since only a null array or adapter means
     * nothing has been shown.
     */
    private boolean hasItems() {
        return (adapter != null && adapter.items != null);
    }

    /**
     * Builds the single top header for the current list, made from the banner, the section title,
     * both or neither, and then attaches the adapter. It runs again after a mag-mode configuration
     * change with the new list, and the existing adapter is kept.
     */
    private void addHeaders(LayoutInflater inflater) {
        ImageView innerBannerView = null;
        Resources res = inflater.getContext().getResources();
        // Outside mag mode the banner scrolls as a list header; in mag mode onCreateView puts it
        // in the stub instead.
        boolean showBanner = (!magMode &&
            res.getBoolean(BoolResources.store_banner_visible));
        if (showBanner) {
            innerBannerView = (ImageView)inflater.inflate(LayoutIds.store_banner, listView, false);
            bannerView = innerBannerView;
            if (banner != null) {
                innerBannerView.setImageBitmap(banner);
            }
        }

        TextView titleView = null;
        // A section title header is added only when the super_categories resource is zero or
        // below.
        int superCategories = res.getInteger(IntegerIds.super_categories);
        if (superCategories <= 0) {
            titleView = (TextView)inflater.inflate(LayoutIds.store_section_title, listView, false);
            sectionTitle = titleView;
        }

        View topView;
        // When both exist, they are wrapped in one vertical LinearLayout so the list gets a single
        // non-selectable header.
        if (innerBannerView != null && titleView != null) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(innerBannerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            topView = layout;
        }
        else if (innerBannerView != null) {
            topView = innerBannerView;
        }
        else {
            topView = titleView;
        }

        // The header goes in before setAdapter is called.
        if (listView instanceof ListView) {
            ListView lv = (ListView)listView;
            if (topView != null) {
                lv.addHeaderView(topView, null, false);
            }
            lv.setAdapter(adapter);
        }
        else if (listView instanceof HeaderGridView) {
            HeaderGridView gv = (HeaderGridView)listView;
            if (topView != null) {
                // Register a non-selectable full-width header with the grid
                ListAdapter gridAdapter = gv.getAdapter();
                // If a plain adapter is already set on the grid, no header can be registered, so
                // an exception is thrown.
                if (gridAdapter != null && !(gridAdapter instanceof HeaderGridAdapter)) {
                    throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
                }
                HeaderViewInfo info = new HeaderViewInfo((byte) 0);
                FrameLayout headerContainer = new HeaderViewContainer(gv, gv.getContext());
                headerContainer.addView(topView);
                info.view = topView;
                info.container = headerContainer;
                info.data = null;
                info.selectable = false;
                gv.headerViews.add(info);
                // An existing header adapter is told to refresh so the new header appears.
                if (gridAdapter != null) {
                    ((HeaderGridAdapter)gridAdapter).dataSetObservable.notifyChanged();
                }
            }
            gv.setAdapter(adapter);
        }

        // A new listener, with a cleared busy flag, is attached each time the headers are rebuilt.
        listView.setOnItemClickListener(new ItemClickListener(this));
    }

    /**
     * Stores the category under "masterCat", which onCreate reads back.
     */
    public static void showCategory(StoreFragment2 fragment, StoreCategoryInfo category) {
        // Replaces any earlier arguments with a new bundle.
        Bundle args = new Bundle();
        args.putParcelable("masterCat", category);
        fragment.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = inflater.getContext().getResources();
        // magMode has to be known before the layout is chosen and before addHeaders runs.
        magMode = (
            res.getInteger(IntegerIds.publication_type) == 2 &&
            res.getBoolean(BoolResources.large_screen_profile));

        // A new adapter per view. Because onDestroyView drops it, hasItems() is false afterwards and onResume
        // reloads.
        adapter = new StoreCellAdapter(inflater);

        View view = inflater.inflate((magMode ? LayoutIds.store_cat_view_mag : LayoutIds.store_cat_view), container, false);

        progressBar = (ProgressBar)view.findViewById(ViewIds.load_progress);
        // The progress bar stays hidden until loadCategories shows it.
        progressBar.setVisibility(View.GONE);

        errorGroup = view.findViewById(ViewIds.error_group);
        errorText = (TextView)errorGroup.findViewById(ViewIds.error_text);
        View retryButton = errorGroup.findViewById(ViewIds.button_retry);
        retryButton.setOnClickListener(new RetryClickListener2(this));

        listView = (AbsListView)view.findViewById(ViewIds.bundle_listview);
        // A banner set earlier through setBanner is applied as soon as the stub is inflated.
        if (magMode && res.getBoolean(BoolResources.store_banner_visible)) {
            ViewStub bannerStub = (ViewStub)view.findViewById(ViewIds.banner);
            bannerView = (ImageView)bannerStub.inflate();
            if (banner != null) {
                bannerView.setImageBitmap(banner);
            }
        }

        // adapter and listView are both assigned before this call, because addHeaders sets the
        // adapter on the list.
        addHeaders(inflater);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            category = (StoreCategoryInfo)args.getParcelable("masterCat");
        }

        // Saved values take precedence over the category arguments.
        if (savedInstanceState != null) {
            curId = savedInstanceState.getInt("curId", -1);
            curName = savedInstanceState.getString("curName");
        }

        // Example: with no saved state and no category, curId becomes 0 and curName becomes empty,
        // so loadCategories sends no catId filter.
        if (curId < 0) {
            if (category != null) {
                curId = category.id;
                curName = category.name;
            }
            else {
                curId = 0;
                curName = "";
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These let a recreated fragment reload the same category after a restart.
        outState.putInt("curId", curId);
        outState.putString("curName", curName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so that a changed sort preference applies to the next load.
        loadSortOrder();
        // If items are already shown, one refresh runs 5 s later instead of at once; onPause cancels
        // it.
        if (curId >= 0) {
            // A negative id, which only onCategoriesLoaded can set, stands for an empty page, so
            // nothing loads.
            if (!hasItems()) {
                loadCategories(false);
            }
            else {
                refreshTask = new RefreshRunnable(this);
                Ralralio.postOnMainDelayed(refreshTask, 5000L);
            }
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending refresh so it cannot fire later; onResume posts a new one.
        if (refreshTask != null) {
            Ralralio.cancelOnMainThread(refreshTask);
            refreshTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // With listView null, isViewReady() is false and late callbacks skip the UI. With adapter
        // null, the next onResume reloads.
        progressBar = null;
        errorGroup = null;
        errorText = null;
        listView = null;
        adapter = null;
        bannerView = null;
        sectionTitle = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In mag mode, rebuilds the mag view for the new configuration while keeping the adapter
        // and the open bundle; in any other case only the superclass runs.
        ViewGroup parent = null;
        android.support.v4.app.FragmentTransaction transaction = null;
        Map curBundle = null;
        if (magMode) {
            parent = (ViewGroup)findBundleView(ViewIds.mag_view_parent);
            if (parent != null) {
                // Clearing listView makes isViewReady false, so callbacks arriving during the
                // rebuild skip the UI.
                listView = null;
                sectionTitle = null;
                android.support.v4.app.FragmentManager fm = getChildFragmentManager();
                BundleInfoFragment curFragment = (BundleInfoFragment)fm.findFragmentById(ViewIds.bundleview_container);
                if (curFragment != null) {
                    curBundle = curFragment.getBundleInfo();
                    if (curBundle != null) {
                        // The removal stays uncommitted and is committed later together with the
                        // replace, so the bundle moves to the new container in one step.
                        transaction = fm.beginTransaction().remove(curFragment);
                    }
                }
                View magView = parent.findViewById(ViewIds.mag_view);
                if (magView != null) {
                    parent.removeView(magView);
                }
            }
        }

        // The superclass is called between tearing down the old views and building the new ones.
        super.onConfigurationChanged(newConfig);

        if (parent != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The new mag view is added as the parent's first child, filling it.
            View magView = inflater.inflate(LayoutIds.store_mag_view, parent, false);
            magView.setId(ViewIds.mag_view);
            parent.addView(magView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The new list reuses the current adapter, so the shown items survive the switch.
            listView = (AbsListView)magView.findViewById(ViewIds.bundle_listview);

            addHeaders(inflater);

            // Reopens the remembered bundle in the new view's info container.
            if (transaction != null) {
                View infoContainer = magView.findViewById(ViewIds.bundleview_container);
                infoContainer.setVisibility(View.VISIBLE);
                BundleInfoFragment infoFragment = BundleInfoFragment.newInstance(curBundle);
                transaction.replace(infoContainer.getId(), infoFragment).addToBackStack(null).commit();
            }
        }
    }

    /**
     * Shows a result. multiBundle marks a page whose first item goes to the info pane, and
     * changePage is stored in reload. Callers check isViewReady first, since progressBar is null
     * once the view is gone.
     */
    void showResults(Map[] items, boolean multiBundle, boolean changePage) {
        // Any switch between plain and multi-bundle results counts as a change even when the items
        // match.
        boolean processClick = (loading != multiBundle);
        loading = multiBundle;
        reload = changePage;
        progressBar.setVisibility(View.GONE);

        // Items are stamped with their index and sorted only on plain pages; this mutates the
        // maps, which must therefore accept new entries. Example: [C, A, B] is stamped 0, 1, 2, so
        // OrderComparator keeps it as is, while the author comparator sorts it, with equal authors
        // keeping their order because Arrays.sort on objects is stable.
        if (items != null && comparator != null && !loading) {
            for (int i = 0; i < items.length; ++i) {
                items[i].put("_oorder_", i);
            }
            Arrays.sort(items, comparator);
        }

        // In multi-bundle mode the list is compared without the first item, which the info pane
        // takes. Example: with [B, C] shown in multi mode, a new multi result [A, B, C] compares
        // [B, C] against [B, C], so nothing is redrawn.
        boolean changedItems = (processClick ||
            (loading && items != null && items.length > 0 ?
                !sameBundles(adapter.items, ArrayUtils.remove(items, 0)) :
                !sameBundles(adapter.items, items)
            ));

        if (changedItems) {
            // Only layouts that have an info container reach the split below; without a container,
            // items keep their first entry and the list shows all of them.
            ViewGroup infoContainer = (ViewGroup)findBundleView(ViewIds.bundleview_container);
            if (infoContainer != null) {
                android.support.v4.app.FragmentManager fm = getChildFragmentManager();
                BundleInfoFragment infoFragment = (BundleInfoFragment)fm.findFragmentById(infoContainer.getId());
                if (loading && items != null && items.length > 0) {
                    // The first item goes to the info container, the rest to the list
                    infoContainer.setVisibility(View.VISIBLE);
                    Map bundle = items[0];
                    items = ArrayUtils.remove(items, 0);
                    // If the pane already shows this bundle, no new request is made.
                    if (infoFragment == null || !sameBundle(infoFragment.getBundleInfo(), bundle)) {
                        infoContainer.removeAllViews();
                        if (infoFragment != null) {
                            fm.beginTransaction().remove(infoFragment).commit();
                        }
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        ProgressBar progress = new ProgressBar(getActivity());
                        infoContainer.addView(progress, params);
                        // BundleCallback later replaces this spinner with the details or an error
                        // message.
                        StoreApi2.getInfoFromId(bundleParams(bundle), new BundleCallback(this, infoContainer, fm));
                    }
                }
                else {
                    // On a plain page the info pane is hidden and any open bundle is closed.
                    infoContainer.setVisibility(View.GONE);
                    infoContainer.removeAllViews();
                    if (infoFragment != null) {
                        fm.beginTransaction().remove(infoFragment).commit();
                    }
                }
            }

            // In multi-bundle mode with a container, items no longer includes the first bundle at
            // this point.
            adapter.setItems(items);

            // Example: a category named News with 12 items gives "News (12)". A search uses
            // searchFormat instead, and a null list shows the categories label.
            if (sectionTitle != null) {
                if (items != null) {
                    if (StringUtils.isNotEmpty(searchText)) {
                        sectionTitle.setText(String.format(searchFormat, searchText) + " (" + items.length + ")");
                    }
                    else if (curName != null) {
                        sectionTitle.setText(curName + " (" + items.length + ")");
                    }
                    else {
                        sectionTitle.setText(StringIds.categories);
                    }
                }
                else {
                    sectionTitle.setText(StringIds.categories);
                }
            }

            // Only one ItemCallback is told: the parent fragment is checked before the activity.
            Fragment parent = getParentFragment();
            if (parent instanceof ItemCallback) {
                ((ItemCallback)parent).onItem(this);
            }
            else {
                android.support.v4.app.FragmentActivity activity = getActivity();
                if (activity instanceof ItemCallback) {
                    ((ItemCallback)activity).onItem(this);
                }
            }
        }
    }

    /**
     * Switches to a category or search. The new values are kept even when the view is gone, and
     * loadCategories then does nothing.
     */
    void onCategoriesLoaded(int catId, String catName, String text) {
        curId = catId;
        curName = catName;
        searchText = text;

        // A non-negative id forces a reload with a visible progress bar; a negative one clears the
        // page to an empty list without any request.
        if (curId >= 0) {
            loadCategories(true);
        }
        else if (isViewReady()) {
            progressBar.setVisibility(View.GONE);
            errorGroup.setVisibility(View.GONE);
            showResults(null, false, false);
        }
    }

    /**
     * Shows a failed load. An existing list stays and the message appears as a toast; without a
     * list, the page is emptied and the error group with its retry button is shown.
     */
    void onLoadError(int errorCode, String errorMessage) {
        if (isViewReady()) {
            // A code of zero or below carries no usable message, so the text is replaced by the
            // no-internet or the generic network message, chosen by current connectivity.
            if (errorCode <= 0) {
                if (!Ralralio.getInstance().isNetworkAvailable()) {
                    errorMessage = Ralralio.getInstance().getString(StringIds.error_no_internet);
                }
                else {
                    errorMessage = Ralralio.getInstance().getString(StringIds.unknown_network_error);
                }
            }
            if (hasItems()) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            else {
                showResults(null, false, false);
                errorText.setText(errorMessage);
                errorGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The bitmap is kept even when no banner view exists yet, so onCreateView and addHeaders can
     * apply it later.
     */
    public void setBanner(Bitmap b) {
        banner = b;
        if (bannerView != null) {
            bannerView.setImageBitmap(banner);
            // Outside mag mode the banner is a list header, so the list is told to redraw.
            if (!magMode && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Requests the first page for the current search text or category. When force is false and
     * items are already shown, the reload runs quietly without the progress bar.
     */
    public void loadCategories(boolean force) {
        if (isViewReady()) {
            errorGroup.setVisibility(View.GONE);
            if (force || !hasItems()) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Map params = new HashMap();
            // A search text takes precedence; a curId of 0 sends neither key and asks for
            // everything.
            if (StringUtils.isNotEmpty(searchText)) {
                params.put("text", searchText);
            }
            else if (curId > 0) {
                params.put("catId", curId);
            }
            // A new FirstPageCallback per request carries the result back to this fragment.
            StoreApi2.getBooksWithCriteria(params, new FirstPageCallback(this));
        }
    }

    /**
     * listView is set in onCreateView and cleared in onDestroyView and during a mag-mode rebuild,
     * so it serves as the single check that the views exist.
     */
    boolean isViewReady() {
        return (listView != null);
    }

    /**
     * Maps the "SortOrder.store" preference to a comparator: 0 keeps the received order, 1 sorts
     * by author and 2 by title.
     */
    void loadSortOrder() {
        int order = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getInt("SortOrder.store", 0);
        // Out-of-range values, for example 5 or -1, fall back to the received order.
        if (order < 0 || order >= 3) {
            order = 0;
        }
        switch (order) {
            case 0: // Original order
            default:
                comparator = new OrderComparator(this);
                break;
            case 1: // Author
                comparator = new AuthorComparator(this);
                break;
            case 2: // Title
                comparator = new TitleComparator(this);
                break;
        }
    }

}
