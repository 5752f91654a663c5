/*
 * Puts header rows ahead of a grid's items. The first headerCells() positions belong to headers,
 * numColumns cells each: the first cell holds the header's container and the rest are invisible
 * placeholders. Every later position is shifted down by headerCells() and passed to the wrapped
 * adapter, which may be null and then counts as empty. All position mapping depends on numColumns,
 * so setNumColumns has to follow the grid's column count.
 */
package com.ralralio.common.utility;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Wraps a grid's adapter so that each header (HeaderViewInfo) fills a whole row: the header's
 * container takes the row's first cell and the other cells of that row are empty placeholders.
 */
public final class HeaderGridAdapter implements WrapperListAdapter, Filterable {

	/**
	 * Fired when the column count changes, so the grid lays out again.
	 */
	public final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * Holds HeaderViewInfo entries, cast in header(); the list is kept by reference, so later
	 * changes to it show in the counts at once.
	 */
	private final ArrayList headerViews;
	private final ListAdapter adapter;
	private int numColumns = 1;

	public HeaderGridAdapter(ArrayList headerViews, ListAdapter adapter) {
		this.headerViews = headerViews;
		this.adapter = adapter;
	}

	public void setNumColumns(int numColumns) {
		// Values below 1 are ignored, which keeps the divisions in header() and the modulo tests
		// from failing.
		if (numColumns >= 1 && this.numColumns != numColumns) {
			this.numColumns = numColumns;
			dataSetObservable.notifyChanged();
		}
	}

	private int headerCells() {
		// Example: 2 headers in 3 columns take 6 cells.
		return headerViews.size() * numColumns;
	}

	private HeaderViewInfo header(int position) {
		// With 3 columns, positions 0 to 2 map to header 0 and 3 to 5 to header 1.
		return (HeaderViewInfo) headerViews.get(position / numColumns);
	}

	@Override
	public int getCount() {
		return headerCells() + (adapter == null ? 0 : adapter.getCount());
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (position < headerCells()) {
			// Only a header row's first cell can be enabled; placeholders never are.
			return position % numColumns == 0 && header(position).selectable;
		}
		return adapter != null && adapter.isEnabled(position - headerCells());
	}

	@Override
	public Object getItem(int position) {
		if (position < headerCells()) {
			return position % numColumns == 0 ? header(position).data : null;
		}
		return adapter == null ? null : adapter.getItem(position - headerCells());
	}

	@Override
	public long getItemId(int position) {
		// Header cells have no ids and give -1.
		if (position >= headerCells() && adapter != null) {
			return adapter.getItemId(position - headerCells());
		}
		return -1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter != null && adapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < headerCells()) {
			HeaderViewInfo info = header(position);
			if (position % numColumns == 0) {
				return info.container;
			}
			// an empty cell beside the header, as tall as the header
			if (convertView == null) {
				convertView = new View(parent.getContext());
			}
			convertView.setVisibility(View.INVISIBLE);
			// Copies the header's current height so the row lines up; it is 0 until the header has
			// been laid out.
			convertView.setMinimumHeight(info.container.getHeight());
			return convertView;
		}
		// A null adapter never reaches here, since getCount then stops at headerCells().
		return adapter.getView(position - headerCells(), convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		if (position < headerCells()) {
			// header containers are never recycled; placeholders have their own type
			return position % numColumns == 0 ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
		}
		return adapter == null ? 0 : adapter.getItemViewType(position - headerCells());
	}

	@Override
	public int getViewTypeCount() {
		// One type beyond the wrapped adapter's, taken by the placeholders: a wrapped adapter with
		// types 0 and 1 gives placeholders type 2 and a count of 3.
		return (adapter == null ? 1 : adapter.getViewTypeCount()) + 1;
	}

	@Override
	public boolean isEmpty() {
		return (adapter == null || adapter.isEmpty()) && headerViews.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers hear both this adapter's column changes and the wrapped adapter's data
		// changes.
		dataSetObservable.registerObserver(observer);
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public Filter getFilter() {
		return adapter instanceof Filterable ? ((Filterable) adapter).getFilter() : null;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}
}
