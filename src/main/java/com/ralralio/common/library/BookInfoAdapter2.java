/*
 * Shows the detail strings built by BookDetailsItemClickListener, rendering empty strings as
 * separator rows and every other string as a text cell. Item ids are positions and getItem returns
 * null, so callers rely only on the views this adapter produces.
 */
package com.ralralio.common.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;

import java.util.ArrayList;

final class BookInfoAdapter2 extends BaseAdapter {
	final LibraryCursorAdapter owner;
    final ArrayList<String> items;
    final LayoutInflater inflater;

    BookInfoAdapter2(final LibraryCursorAdapter aOwner, final ArrayList<String> data, final LayoutInflater aInflater) {
    	owner = aOwner;
        items = data;
        inflater = aInflater;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(final int position) { return null; }    

    @Override
    public final long getItemId(final int position) { return position; }

    @Override
    public final int getItemViewType(final int position) {
    	// Separators are type 1 and text is type 0. Since getViewTypeCount reports 2, the list
    	// hands getView only recycled rows of the same type, so a reused text row is never a
    	// separator layout.
    	return items.get(position).isEmpty() ? 1 : 0;
    }

    @Override
    public final int getViewTypeCount() { return 2; }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View aConvertView = convertView;
        final String text = items.get(position);
        if (!text.isEmpty()) {
            if (aConvertView == null) {
                aConvertView = inflater.inflate(LayoutIds.book_info_cell, parent, false);
            }
            // set the text
            final TextView tv = (TextView) aConvertView;
            tv.setText(text);
        } else {
            if (aConvertView == null) {
                aConvertView = inflater.inflate(LayoutIds.list_separator, parent, false);
            }            
        }
        return aConvertView;
    }
}
