package com.ralralio.common.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralralio.common.ColorResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.ScreenIds;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.ColorPairDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays a list to begin download of each of a set of bundles.
 */
public class BundleDownloadList extends android.support.v4.app.ListFragment implements DownloadStateListener {
    // Bundle detail maps, one per list row
    ArrayList bundleInfos;

    // Whether the detail pane is shown beside the list
    boolean hasDetailView;

    // Drawable built from the active item and background colors
    Drawable selectedItemBackground;

    // Primary and secondary text colors, normal and inverse
    int[] textColors;

    /**
     * Its state is saved and restored together with the bundle list in the instance state.
     */
    BookInfoCache stateHelper = new BookInfoCache();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The list is configured only when the view built by the superclass contains
        // android.R.id.list.
        ListView list = (ListView) view.findViewById(android.R.id.list);
        if (list!=null) {
            list.setDividerHeight(1);
            list.setCacheColorHint(Color.TRANSPARENT);
            // Single choice makes the checked position the current bundle, which showDetail,
            // removal and saved state all read.
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one showDetail uses to start BundleInfoViewActivity. An OK result
        // drops the bundle that was checked.
        if (requestCode==1 && resultCode==android.app.Activity.RESULT_OK) {
            int choice = getListView().getCheckedItemPosition();
            if (choice!=ListView.INVALID_POSITION)
                removeBundleAt(choice);
        }
    }

    /**
     * Removes the specified bundle from the list and if possible selects
     * another bundle. If there are no bundles at all left then the activity is closed.
     */
    private void removeBundleAt(int index) {
        // Out of range indexes are ignored.
        if (index<0 || index>=bundleInfos.size())
            return;

        bundleInfos.remove(index);

        if (bundleInfos.size()>0) {
            // A checked row after the removed one moves up by one so the same bundle stays
            // selected. For example, removing row 1 while row 3 is checked checks row 2.
            // If the checked row was the last one and is removed, the new last row is checked.
            int choice = getListView().getCheckedItemPosition();
            if (choice>index || choice>=bundleInfos.size())
                getListView().setItemChecked(choice-1, true);

            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            // Refresh the side pane for whatever bundle is checked now.
            if (hasDetailView)
                showDetail();
        } else
            getActivity().finish();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Download all is offered only when the list is non-empty and no entry is null.
        boolean allowDownloadAll = bundleInfos!=null && bundleInfos.size()>0;

        if (allowDownloadAll)
            for (Map item : (ArrayList<Map>)bundleInfos) {
                if (item==null) {
                    allowDownloadAll = false;
                    break;
                }
            }

        menu.findItem(ViewIds.mitem_download_all).setVisible(allowDownloadAll);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ScreenIds.pending_downloads, menu);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        l.setItemChecked(position, true);
        // The adapter gives the checked row its look, so the shown rows are bound again.
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        showDetail();
    }

    @Override
    public final void onDownloadStarted(String bundleId) {
        // Only the first matching row is removed. The loop stops there because removal shifts the
        // later indexes.
        for (int i=0, n=bundleInfos.size(); i<n; i++)
            if (bundleId.equals(((Map)bundleInfos.get(i)).get("bundleid"))) {
                removeBundleAt(i);
                break;
            }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==ViewIds.mitem_download_all) {
            // Entries without "resourceid" are skipped, such as those built from the intent with
            // only a bundle id.
            for (Map bundleInfo : (ArrayList<Map>)bundleInfos)
                if (bundleInfo.containsKey("resourceid"))
                    LibraryService.startDownloadAndInstall(bundleInfo);

            // The activity closes after this even if some entries were skipped.
            getActivity().finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState!=null) {
            // A saved list takes precedence over the intent extra.
            stateHelper.restoreState(savedInstanceState);
            bundleInfos = (ArrayList<Map<String,Object>>)savedInstanceState.getSerializable("BundleInfos");
        }

        if (bundleInfos==null) {
            // Initial display using minimal data from intent
            String[] bundleIds = getActivity().getIntent().getStringArrayExtra("downloads");
            bundleInfos = new ArrayList<Map<String,Object>>(bundleIds.length);
            for (String bundleId : bundleIds) {
                Map<String,Object> entry = new HashMap<String,Object>();
                entry.put("bundleid", bundleId);
                bundleInfos.add(entry);
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        // Set up list adapter
        setListAdapter(new DownloadListAdapter(this, activity));
        ListView listView = getListView();
        View content = activity.findViewById(ViewIds.detail_view);
        // The side pane is used only when the layout has detail_view and it is visible.
        // PendingDownloadActivity hides it in portrait and on screens that are not large.
        hasDetailView = content!=null && content.getVisibility()==View.VISIBLE;
        if (hasDetailView) {
            // List background when shown beside the detail pane
            listView.setBackgroundResource(DrawableIds.bg_list_shadow_medium);
            listView.setItemChecked(0, true);   // select first bundle on startup

            Resources resources = activity.getResources();
            int selectedColor = resources.getColor(ColorResources.list_active_item);
            int defaultColor = resources.getColor(ColorResources.background_high);
            selectedItemBackground = new ColorPairDrawable(selectedColor, defaultColor);

            // Default text colors from the theme
            TypedArray styledAttrs = this.getActivity().obtainStyledAttributes(
                new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorPrimaryInverse,
                            android.R.attr.textColorSecondary, android.R.attr.textColorSecondaryInverse });
            textColors = new int[4];
            // Order is primary, primary inverse, secondary, secondary inverse. Missing attributes
            // fall back to black.
            for (int i=0; i<4; i++)
                textColors[i] = styledAttrs.getColor(i, Color.BLACK);
            styledAttrs.recycle();
        }

        // Restore choice selection from saved state
        if (savedInstanceState!=null) {
            // A saved choice replaces the first-row selection. Out of range values are ignored.
            int choiceIndex = savedInstanceState.getInt("CurrentChoice", 0);
            if (choiceIndex>=0 && choiceIndex<bundleInfos.size())
                listView.setItemChecked(choiceIndex, true);
        }

        // Request information about each bundle from the server
        for (int i=0, end=bundleInfos.size(); i<end; i++) {
            Map<String,Object> e = (Map<String,Object>)bundleInfos.get(i);

            // A single key means only the bundle id is known. Entries restored with full info are
            // not requested again.
            if (e.size()==1) {
                // Only the bundle id is known, must request full info from server
                String bundleId = (String)e.get("bundleid");
                final boolean isFirst = i==0;
                StoreApi2.getBundleInfo(bundleId, new BundleDownloadCallback(this, e, isFirst));
            } else if (i==0 && hasDetailView) {
                // Show the first details right now
                showDetail();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateHelper.saveState(outState);
        outState.putSerializable("BundleInfos", bundleInfos);
        // CurrentChoice is written only when a row is checked. A missing key restores as row 0.
        int choiceIndex = getListView().getCheckedItemPosition();
        if (choiceIndex!=ListView.INVALID_POSITION)
            outState.putInt("CurrentChoice", choiceIndex);
    }

    final void showDetail() {
        int choiceIndex = getListView().getCheckedItemPosition();
        // Does nothing when no row is checked or the position is past the end of the list.
        if (choiceIndex<0 || choiceIndex>=bundleInfos.size())
            return;

        if (hasDetailView) {
            // Disabled rows never open details.
            if (getListAdapter().isEnabled(choiceIndex)) {
                // Don't reload if already displaying this item
                BundleInfoFragment detailFragment = (BundleInfoFragment)getFragmentManager().findFragmentById(ViewIds.detail_view);
                String displayingBundleId = (String)((Map)bundleInfos.get(choiceIndex)).get("bundleid");
                // The fragment is replaced only when none is shown or it shows a different bundle
                // id.
                if (detailFragment==null || !detailFragment.getBundleId().equals(displayingBundleId)) {
                    // Pass a copy of the bundle info
                    Map<String,Object> info = new HashMap<String,Object>((Map)bundleInfos.get(choiceIndex));
                    BundleInfoFragment fragment = BundleInfoFragment.newInstance(info);
                    // This lets onDownloadStarted remove the row once the fragment starts a
                    // download.
                    fragment.listener = this;
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(ViewIds.detail_view, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        } else {
            android.support.v4.app.FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, BundleInfoViewActivity.class);
            // Pass a copy of the bundle info
            Map<String,Object> info = new HashMap<String,Object>((Map)bundleInfos.get(choiceIndex));
            BundleInfoFragment.putBundleInfo(intent, info, 3);
            // Request code 1 is matched when the result comes back in onActivityResult.
            BaseActivity.startActivityAnimatedForResult(activity, intent, 1);
        }
    }

    @Override
    public final boolean isDownloading() {
        return false;
    }
}
