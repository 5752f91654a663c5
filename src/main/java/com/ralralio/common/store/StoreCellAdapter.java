/*
 * Backs the store list or grid with an array of item maps; setItems swaps the array and tells the
 * view to redraw. getView reuses cells through their CellViews tag and rebinds only when the
 * item's hash differs from the one last bound. A bind sets the title, the author (hidden when
 * empty), the published date (hidden when null) and the cover through CoverLoader2.
 */
package com.ralralio.common.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralralio.common.LayoutIds;

import java.util.Map;

public final class StoreCellAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Map[] items;

    public StoreCellAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Any Throwable raised by the map turns into null, so a bad entry leaves its field blank
     * instead of breaking the row.
     */
    private static Object safeGet(Map map, String key) {
        try {
            return map.get(key);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * The array is kept as given, not copied; showResults sorts it before handing it over.
     */
    public final void setItems(Map[] items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return (items != null ? items.length : 0);
    }

    @Override
    public final Object getItem(int position) {
        // With no array set, getItem returns null, which ItemClickListener ignores.
        return (items != null ? items[position] : null);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        CellViews cellViews;
        boolean firstTime;
        if (convertView != null) {
            cellViews = (CellViews)convertView.getTag();
            firstTime = false;
        }
        else {
            convertView = inflater.inflate(LayoutIds.store_cell, parent, false);
            cellViews = new CellViews(convertView);
            convertView.setTag(cellViews);
            firstTime = true;
        }

        // getView only runs for positions below getCount, so items is non-null here.
        Map item = items[position];
        int itemHash = item.hashCode();

        // Map.hashCode depends on the entries, so a recycled cell showing an equal item is
        // skipped, while an item whose entries changed is rebound.
        if (firstTime || cellViews.hash != itemHash) {
            cellViews.hash = itemHash;

            cellViews.titleView.setText((String)safeGet(item, "title"));

            String author = (String)safeGet(item, "author");
            if (author != null && !author.isEmpty()) {
                cellViews.authorView.setText(author);
                cellViews.authorView.setVisibility(View.VISIBLE);
            }
            else {
                cellViews.authorView.setVisibility(View.GONE);
            }

            String extraText = PublicationUtils.getPublishedDate(item, true);
            if (extraText != null) {
                cellViews.extraView.setText(extraText);
                cellViews.extraView.setVisibility(View.VISIBLE);
            }
            else {
                cellViews.extraView.setVisibility(View.GONE);
            }

            // The item hash becomes the cover tag when the item has no cache key.
            CoverLoader2.bind(item, cellViews.coverView, itemHash);
        }

        return convertView;
    }

}
