package com.ralralio.common.store;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.BookItem;
import com.ralralio.common.library.BookListener;

/**
 * Opens a book looked up by bundle id. Nothing happens when the book or the fragment's activity is null.
 */
final class BookOpenCallback implements BookListener
{
    final StoreFragment3 fragment;

    BookOpenCallback(final StoreFragment3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBookLoaded(final BookItem bookItem) {
        if (bookItem != null) {
            final android.support.v4.app.FragmentActivity t = this.fragment.getActivity();
            if (t != null) {
                Ralralio.getInstance().openBook(bookItem.location, t);
            }
        }
    }
}
