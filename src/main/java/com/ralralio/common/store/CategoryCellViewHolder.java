/*
 * Caches one category row's views and the id of the category shown in it.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.TextView;

final class CategoryCellViewHolder {
	public int id;
	public TextView titleView;
	public View openButton;
}
