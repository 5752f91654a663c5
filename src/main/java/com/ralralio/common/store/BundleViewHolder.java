/*
 * Caches the four child views of an issue cell so BundleListAdapter does not look them up on every
 * bind. bundleId records which bundle the cell currently shows and is null while the cell is
 * blank.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralralio.common.ViewIds;

final class BundleViewHolder {
   TextView topLabel;
   TextView middleLabel;
   TextView bottomLabel;
   ImageView icon;
   String bundleId;
      
   BundleViewHolder(View v) {
      topLabel = (TextView) v.findViewById(ViewIds.top_label);
      middleLabel = (TextView) v.findViewById(ViewIds.middle_label);
      bottomLabel = (TextView) v.findViewById(ViewIds.bottom_label);
      icon = (ImageView) v.findViewById(ViewIds.book_icon);
   }
}
