/*
 * Binds each bundle map in the owning fragment's list to a recycled issue cell, keeping a
 * BundleViewHolder as the view's tag. When there is a detail pane, the checked row gets the
 * highlight background and inverse text colours. A cell is filled only once its map holds more
 * than the bundle id and also has a title. The cover loads asynchronously, and the holder's
 * bundleId lets late bitmap callbacks tell whether the cell still shows that bundle.
 */
package com.ralralio.common.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralralio.common.LayoutIds;

import java.util.Map;

final class BundleListAdapter extends BaseAdapter {
   final BundleListFragment owner;
   LayoutInflater inflater;
   
   BundleListAdapter(BundleListFragment aOwner, Context context) {
      owner = aOwner;
      inflater = LayoutInflater.from(context);
   }

   @Override
   public int getCount() {
      return owner.bundles != null ? owner.bundles.size() : 0;
   }

   @Override
   public Object getItem(int index) {
      // Returns no item; this adapter reads rows straight from owner.bundles by index instead.
      return null;
   }

   @Override
   public long getItemId(int index) {
      // The ID is just the index, so we can return it directly:
      return index;
   }

   @Override
   public View getView(int index, View convertView, ViewGroup parent) {
      View view;
      BundleViewHolder holder;
      
      if (convertView == null) {
         view = inflater.inflate(
               LayoutIds.magazine_issue_cell, parent, false);
         holder = new BundleViewHolder(view);
         view.setTag(holder);
      } else {
         holder = (BundleViewHolder) convertView.getTag();
         view = convertView;
      }
      // Highlighting happens only in layoutMode 2 or 3, the only modes in which the fragment sets
      // up textColors and highlightDrawable.
      if (owner.layoutMode > 1) {
         boolean active = index == owner.listView.getCheckedItemPosition();
         // Comparing the current background with highlightDrawable shows whether a recycled view
         // already has the right state, so colours change only when it flips; e.g. a view recycled
         // from the checked row into another row loses its highlight.
         boolean changed = active != (view.getBackground() == owner.highlightDrawable);
         if (changed) {
            if (active) {
               view.setBackgroundDrawable(owner.highlightDrawable);
               holder.topLabel.setTextColor(owner.textColors[1]);
               holder.middleLabel.setTextColor(owner.textColors[3]);
               holder.bottomLabel.setTextColor(owner.textColors[3]);
            }
            else {
               view.setBackgroundDrawable(null);
               holder.topLabel.setTextColor(owner.textColors[0]);
               holder.middleLabel.setTextColor(owner.textColors[2]);
               holder.bottomLabel.setTextColor(owner.textColors[2]);
            }
         }
      }
      
      Map bundle = (Map) owner.bundles.get(index);
      
      boolean matchingIcon;
      String bundleId = (String) bundle.get("bundleid");
      if (bundleId != null) {
         // When a recycled cell already shows this same bundle, its text and cover are kept and
         // the image is not loaded again.
         matchingIcon = bundleId.equals(holder.bundleId);
      }
      else {
         matchingIcon = false;
      }
         
      if (!matchingIcon) {
         // Clearing first means a cell recycled from another row never shows stale text or an old
         // cover while new data or the image is pending. bundleId stays null until a title is
         // known, so a partial row is filled in on a later redraw.
         holder.bundleId = null;
         holder.topLabel.setText(null);
         holder.middleLabel.setText(null);
         holder.bottomLabel.setText(null);
         holder.icon.setImageBitmap(null);
         // A map holding only its bundleid entry is still waiting for BundleInfoCallback, so the
         // cell stays blank.
         if (bundle.size() > 1) { // full bundle info
            String title = (String) bundle.get("title");
            if (title != null) {
               holder.bundleId = bundleId;
               holder.topLabel.setText(title);
               String subtitle = (String) bundle.get("subtitle");
               holder.middleLabel.setText(subtitle);
               holder.middleLabel.setVisibility(
                     subtitle != null && subtitle.length() > 0 ?
                           View.VISIBLE : View.GONE);
               
               String date = PublicationUtils.getPublishedDate(bundle, true);
               if (date != null) {
                  holder.bottomLabel.setText(date);
               }
               // The callback carries bundleId and the holder, so a bitmap that arrives after the
               // cell was reused for another bundle is dropped.
               CoverLoader.loadCoverAsync(bundle, 
                     holder.icon.getLayoutParams().width,
                     holder.icon.getLayoutParams().height, 
                     new CoverImageCallback2(this, bundleId, holder));                              
            }                  
         }
      }
      return view;
   }
   
   // only items with a title are enabled
   @Override
   public boolean isEnabled(int index) {
      // Rows still waiting for their details have no title, so ListView treats them as disabled
      // and they cannot be clicked.
      Map bundle = (Map) owner.bundles.get(index);
      return bundle.get("title") != null;
   }
}
