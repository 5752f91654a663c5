/*
 * Dialog holder that lists books in a vertical container, one inflated row per book with a title,
 * an open button and a cover icon. DialogEventReceiver calls addBookItem for the first book and
 * again for each later SHOW_BOOKS broadcast of the same kind, so rows accumulate while the dialog
 * stays open. The open button carries the book path as its tag, and onClick reads that tag back to
 * open the book in the owning activity.
 */
package com.ralralio.common.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.ViewIds;
import com.ralralio.common.document.BookCoverPage;
import com.ralralio.common.document.Document;

import java.io.File;

final class BookListDialog extends DialogHolder implements View.OnClickListener {
    ViewGroup container;
    LayoutInflater inflater;
    Activity activity;

    BookListDialog(SparseArray dialogs, AlertDialog dialog, int key, ViewGroup container, Activity activity) {
        super(dialogs, dialog, key);

        inflater = LayoutInflater.from(container.getContext());
        this.container = container;
        this.activity = activity;
    }

    /**
     * format must be a valid Document.Format ordinal, because values()[format] throws for anything
     * out of range.
     */
    public final void addBookItem(String title, String path, int format) {
        // Inflating against the container with attachToRoot false gives the row the container's
        // layout params; the row is then appended at the end.
        View view = inflater.inflate(LayoutIds.book_simple_list_item, container, false);

        TextView titleText = (TextView)view.findViewById(ViewIds.book_title);
        titleText.setText(title);

        View openButton = view.findViewById(ViewIds.button_open);
        openButton.setTag(path);
        openButton.setOnClickListener(this);

        ImageView coverView = (ImageView)view.findViewById(ViewIds.book_icon);
        // The icon is filled in by BookCoverCallback, which ignores a null cover.
        BookCoverPage.loadCover(
                null,
                new File(path),
                Document.Format.values()[format],
                BookCoverPage.Resolution.SMALL, 
                new BookCoverCallback(this, coverView));

        container.addView(view);
    }

    @Override
    public final void onClick(View v) {
        // The tag is the path set in addBookItem; a missing bookPath extra leaves it null, and the
        // tap then does nothing.
        String path = (String)v.getTag();
        if (path != null)
            Ralralio.getInstance().openBook(new File(path), activity);
    }
}
