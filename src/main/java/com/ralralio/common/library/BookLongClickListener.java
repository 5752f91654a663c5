/*
 * Long-click handler for the library fragment. When the app instance's secretLevel is 10 or more,
 * it opens the server picker on the fragment's activity and consumes the click; below that it
 * returns false, so normal long-click handling goes on.
 */
package com.ralralio.common.library;

import android.view.View;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.ServerDialogs;

final class BookLongClickListener implements View.OnLongClickListener {
    final LibraryFragment owner;

    BookLongClickListener(LibraryFragment libraryfragment) {
        owner = libraryfragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        if (Ralralio.getInstance().secretLevel >= 10) {
            ServerDialogs.showServerPicker(owner.getActivity(), true);
            return true;
        } else {
            return false;
        }
    }
}
