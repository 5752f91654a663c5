/*
 * Opens the tapped book by reading the row's cursor, building a BookItem from it and passing its
 * location to Ralralio.openBook. Taps are ignored while the adapter is in edit mode.
 */
package com.ralralio.common.library;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralralio.common.Ralralio;

final class LibraryItemClickListener implements AdapterView.OnItemClickListener {
	final LibraryFragment fragment;

	LibraryItemClickListener(final LibraryFragment aFragment) {
		fragment = aFragment;
	}

	@Override
	public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
		if (fragment.adapter.editMode) {
			return;
		}
        final ListView list = (ListView) adapterView;
        // The banner header row yields no cursor, so the null check ignores taps on it.
        final Cursor cursor = (Cursor) list.getItemAtPosition(position);
        if (cursor != null) {
            BookItem book = BookItem.fromCursor(cursor, BookItem.getColumnIndexes(cursor,
                    BookItem.getColumnNames()));
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
            // The path is read before opening. If none was stored yet, the options menu is
            // invalidated so onPrepareOptionsMenu runs again and rechecks Back to Book.
            String path = prefs.getString("LastViewedBook.library", null);
            Ralralio.getInstance().openBook(book.location, fragment.getActivity());
            // first time book opens
            if (path == null) {
            	fragment.getActivity().supportInvalidateOptionsMenu();
            }
        }
	}	
}
