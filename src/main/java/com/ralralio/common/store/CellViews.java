/*
 * Caches the four views of one store cell so StoreCellAdapter can keep them as the cell's tag and
 * skip the lookups when a cell is reused. The hash field holds the hashCode of the item last
 * bound, which lets getView skip rebinding the same item.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralralio.common.ViewIds;

final class CellViews {

    int hash;
    ImageView coverView;
    TextView titleView;
    TextView authorView;
    TextView extraView;

    CellViews(View layout) {
        coverView = (ImageView)layout.findViewById(ViewIds.store_cover);
        titleView = (TextView)layout.findViewById(ViewIds.store_title);
        authorView = (TextView)layout.findViewById(ViewIds.store_author);
        extraView = (TextView)layout.findViewById(ViewIds.store_extra_text);
    }

}
