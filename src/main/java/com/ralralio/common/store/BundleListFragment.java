/*
 * Shows the issues (bundles) of a purchased book as a list and opens the chosen one either in a
 * detail pane or in a separate activity. Each row starts as a map holding only its bundle id,
 * taken from the arguments, the saved state or the purchase lookup chain (PurchaseLookupCallback,
 * then PurchaseBundlesCallback). loadBundleDetails then fetches the rest of each row through
 * BundleInfoCallback. layoutMode is set in onActivityCreated from which detail views the activity
 * holds; it controls highlighting and how openSelectedBundle presents a choice. The id, book info,
 * bundle maps and checked row are saved across recreation.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralio.common.ColorResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.StoreApi2;
import com.ralralio.common.utility.BaseActivity;
import com.ralralio.common.utility.ColorPairDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BundleListFragment extends Fragment implements DownloadStateListener {
   /**
    * Null after onCreate means no purchase is known yet; bundles then stays null and
    * onActivityCreated looks up the purchase history.
    */
   String purchaseId;
   Map bookInfo;
   /**
    * One Map per bundle; a map of size 1 holds only "bundleid" and counts as not yet loaded, both
    * in the adapter and in loadBundleDetails.
    */
   ArrayList bundles;
   ListView listView;
   /**
    * True when the arguments carried no purchase id, so the id and book info must round-trip
    * through the saved state instead.
    */
   boolean usingSavedState;
   /**
    * 1 for a single pane, 2 when a visible right detail view exists, 3 when a middle detail view
    * exists; 0 until onActivityCreated runs.
    */
   int layoutMode;
   /**
    * Primary, primary inverse, secondary and secondary inverse colours in that order; the adapter
    * gives the highlighted row the inverse pair, entries 1 and 3.
    */
   int[] textColors;
   Drawable highlightDrawable;
   
   /**
    * Adds each entry of src whose key dst lacks, leaving existing dst values as they are; e.g. dst
    * {bundleid, title} merged with src {title, author} gains only author.
    */
   static void copyMissingEntries(Map dst, Map src) {
      Set entries = src.entrySet();
      Iterator iter = entries.iterator();
      while (iter.hasNext()) {
         Map.Entry entry = (Map.Entry) iter.next();
         if (!dst.containsKey(entry.getKey())) {
            dst.put(entry.getKey(), entry.getValue());
         }
      }
   }

   private void restoreState(Bundle args, Bundle savedState) {
      // Book info always comes from args, which is the saved state itself when the fragment keeps
      // its own state.
      bookInfo = (Map) args.getSerializable("bookinfo");
      
      // Saved bundle maps win over the argument ids, so details already fetched survive recreation
      // without new requests.
      if (savedState != null) {
         bundles = (ArrayList) savedState.getSerializable("BundleInfos");
      }
      
      if (bundles == null) {
         // Otherwise each id becomes a partial map holding only "bundleid"; with no ids, bundles
         // stays null and the purchase history is fetched instead.
         String [] bundleIds = args.getStringArray("bundles");
         if (bundleIds != null) {
            bundles = new ArrayList(bundleIds.length);
            for (int index = 0; index < bundleIds.length; ++index) {
               String bundleId = bundleIds[index];
               Map bundle = new HashMap();
               bundle.put("bundleid", bundleId);
               bundles.add(bundle);
            }
         }
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
      View result;
      // check if we receive an empty array
      if ((bundles != null) && bundles.isEmpty()) {
         // Only a list known to be empty shows this message, and listView then stays null.
         TextView tv = new TextView(aInflater.getContext());
         tv.setText(StringIds.no_issue_found);
         tv.setGravity(Gravity.CENTER);
         result = tv;
      }
      else {
         // A null list still gets a ListView, because its rows may arrive later from the purchase
         // lookup.
         listView = new ListView(aInflater.getContext());
         listView.setCacheColorHint(Color.TRANSPARENT);
         listView.setDividerHeight(1);
         result = listView;
         // Single choice mode keeps the checked position, which the adapter highlights and
         // openSelectedBundle reads.
         listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         listView.setOnItemClickListener(new BundleItemClickListener(this));
      }
      
      return result;
   }
   
   @Override
   public void onCreate(Bundle aSavedState) {
      super.onCreate(aSavedState);
      Bundle args = getArguments();
      if (args != null) {
         purchaseId = args.getString("purchaseid");
      }
      // With no purchase id in the arguments, the fragment must carry its own id and book info in
      // the saved state.
      usingSavedState = (purchaseId == null);
      if (usingSavedState) {
         if (aSavedState != null) {
            purchaseId = aSavedState.getString("purchaseid");
            if (purchaseId != null) {
               // The saved state serves as both sources because onSaveInstanceState stores bookinfo next to
               // BundleInfos.
               restoreState(aSavedState, aSavedState);               
            }
         }
      }
      else {
         // The arguments supply the ids and book info, while aSavedState may still supply bundle
         // maps that were already fetched.
         restoreState(args, aSavedState);
      }
   }
   
   @Override
   public void onActivityCreated(Bundle aSavedState) {
      super.onActivityCreated(aSavedState);

      Activity activity = getActivity();
      if (listView != null) {
         listView.setAdapter(new BundleListAdapter(this, activity));         
      }
      
      // A middle detail view means mode 3. Otherwise a visible right view means mode 2 and
      // anything else mode 1, and only these two modes preset or restore the checked row here.
      if (activity.findViewById(ViewIds.detail_view_middle) != null) {
         layoutMode = 3;
      }
      else {
         View rightView = activity.findViewById(ViewIds.detail_view_right);
         layoutMode = ((rightView != null) && (rightView.getVisibility() == View.VISIBLE)) ? 2 : 1;
         
         if (listView != null) {
            if (layoutMode > 1) {
               // With a detail pane, the first row is checked by default so the pane has something
               // to show.
               listView.setItemChecked(0, true);
            }
            
            if (aSavedState != null && bundles != null) {
               // The saved choice, -1 when none was stored, is restored only if it still indexes
               // into bundles.
               int currentChoice = aSavedState.getInt("CurrentChoice", -1);
               if (currentChoice >= 0 && currentChoice < bundles.size()) {
                  listView.setItemChecked(currentChoice, true);
               }
               if (layoutMode > 1) {
                  // After recreation the pane is refilled here. Without saved state, mode 2 opens
                  // it later from loadBundleDetails or BundleInfoCallback, once the checked row's
                  // details exist.
                  openSelectedBundle();
               }
            }            
         }
      }
      
      if (layoutMode > 1 && listView != null) {
         listView.setBackgroundResource(DrawableIds.bg_list_shadow_medium);
         // The highlight and colour table exist only with a detail pane and a list, which matches
         // the adapter's layoutMode > 1 check.
         highlightDrawable = new ColorPairDrawable(
               activity.getResources().getColor(ColorResources.list_active_item),
               activity.getResources().getColor(ColorResources.background_high));

         
         TypedArray ta = activity.obtainStyledAttributes(
               new int [] {
                  android.R.attr.textColorPrimary,
                  android.R.attr.textColorPrimaryInverse,
                  android.R.attr.textColorSecondary,
                  android.R.attr.textColorSecondaryInverse});
         textColors = new int [4];
         for (int index = 0; index < textColors.length; ++index) {
            // Any attribute the theme does not resolve falls back to black.
            textColors[index] = ta.getColor(index, Color.BLACK);
         }
         // A TypedArray must be recycled once its values are read.
         ta.recycle();
      }
      
      // With no bundle ids, the purchase history is looked up first; the progress indicator stays
      // on until PurchaseLookupCallback gets a result or an error.
      if (bundles == null) {
         setLoading(true);
         StoreApi2.getPurchaseHistory(new PurchaseLookupCallback(this));
      }
      else {
         loadBundleDetails();
      }
   }
   
   /**
    * Toggles the action bar's indeterminate progress indicator; any exception from the call is
    * swallowed, so callers never see it.
    */
   final void setLoading(boolean aIsLoading) {
      Activity activity = getActivity();
      if (activity instanceof ActionBarActivity) {
         try {
            ((ActionBarActivity)activity).setSupportProgressBarIndeterminateVisibility(aIsLoading);            
         }
         catch (Exception e) {
         }
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle aSavedState) {
      super.onSaveInstanceState(aSavedState);
      
      // Nothing is saved until both a purchase id and book info are known, e.g. while the purchase
      // lookup is still running.
      if ((purchaseId != null) && (bookInfo != null)) {
         // Only a fragment without arguments saves its id and book info, because otherwise
         // onCreate reads them from the arguments again.
         if (usingSavedState) {
            aSavedState.putString("purchaseid", purchaseId);
            aSavedState.putSerializable("bookinfo", (Serializable) bookInfo);
         }
         
         /// save bundleInfo
         if (bundles != null) {
            aSavedState.putSerializable("BundleInfos", bundles);
         }
         
         if (listView != null) {
            // INVALID_POSITION is not stored, so restoring finds no saved choice.
            int currentChoice = listView.getCheckedItemPosition();
            if (currentChoice != ListView.INVALID_POSITION) {
               aSavedState.putInt("CurrentChoice", currentChoice);
            }
         }
      }
   }
   
   @Override
   public void onDestroyView() {
      // Cleared with the view; the methods that later use it, including those run from callbacks,
      // test it for null first.
      listView = null;   
      super.onDestroyView();
   }
   
   final void loadBundleDetails() {
      // Each row holding only a bundle id triggers one getBundleInfo request, whose reply
      // BundleInfoCallback merges. A row that is already complete opens the pane at once if it is
      // the checked row in mode 2.
      int count = bundles.size();
      for (int index = 0; index < count; ++index) {
         Map bundle = (Map) bundles.get(index);
         if (bundle.size() == 1) { // partial bundle info
            String bundleId = (String) bundle.get("bundleid");
            StoreApi2.getBundleInfo(bundleId, new BundleInfoCallback(this, bundle, index));
         }
         else {
            if ((layoutMode == 2) && (listView != null) && 
                  (listView.getCheckedItemPosition() == index)) {
               openSelectedBundle();
            }
         }
      }
   }
   
   final void openSelectedBundle() {
      // -1 when there is no list, which makes the method do nothing and leaves bundles untouched.
      int currentChoice = listView != null? listView.getCheckedItemPosition() : -1;
      if (currentChoice >= 0 && currentChoice < bundles.size()) {
         Activity activity = getActivity();
         if (activity != null) {
            if (layoutMode > 1) {
               // With a pane, the hosting activity is refreshed if it implements Refreshable.
               if (activity instanceof Refreshable) {
                  ((Refreshable) activity).refresh();
               }
               
               FragmentManager fm = getFragmentManager();
               BundleInfoFragment infoFragment = (BundleInfoFragment)
                     fm.findFragmentById(ViewIds.detail_view_right);
               Map selectedMap = (Map) bundles.get(currentChoice);
               String selectedBundleId = (String) selectedMap.get("bundleid");
               // A new detail fragment is created only when none exists or it shows a different
               // bundle, so a repeat call for the same row changes nothing.
               if (infoFragment == null ||
                     !infoFragment.getBundleId().equals(selectedBundleId)) {
                  // The container view inside the right detail view is hidden before the new
                  // fragment replaces that view's content.
                  View v = getActivity().findViewById(ViewIds.detail_view_right);
                  if (v != null) {
                     v = v.findViewById(ViewIds.container);
                     if (v != null) {
                        v.setVisibility(View.GONE);
                     }
                  }
                  
                  // The fragment receives its own copy of the row map, separate from the map the
                  // list keeps.
                  selectedMap = new HashMap((Map) bundles.get(currentChoice));
                  infoFragment = BundleInfoFragment.newInstance(selectedMap);
                  infoFragment.listener = this;
                  FragmentTransaction trx = fm.beginTransaction();
                  trx.replace(ViewIds.detail_view_right, infoFragment);
                  // Each replacement goes onto the back stack, so Back returns to the previous
                  // detail fragment.
                  trx.addToBackStack(null);
                  trx.commit();
               }
            }
            else {
               Map m = new HashMap((Map) bundles.get(currentChoice));
               Intent intent = new Intent(activity, BundleInfoViewActivity.class);
               // In single-pane mode the details open in BundleInfoViewActivity, with a copy of
               // the row map and the value 3 put into the intent.
               BundleInfoFragment.putBundleInfo(intent, m, 3);
               BaseActivity.startActivityAnimated(activity, intent);
            }
         }
      }
   }
   
   @Override
   public boolean isDownloading() {
      // Always reports that nothing is downloading, and onDownloadStarted ignores its argument.
      return false;
   }
   
   @Override
   public void onDownloadStarted(String aBundleId) {      
   }
}
