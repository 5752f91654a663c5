/*
 * Callback that puts a loaded book cover into its row's image view; a null cover leaves the view
 * unchanged.
 */
package com.ralralio.common.utility;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralralio.common.document.CoverCallback;

final class BookCoverCallback implements CoverCallback {
    BookListDialog owner;
    ImageView coverView;

    BookCoverCallback(BookListDialog owner, ImageView coverView) {
        this.owner = owner;
        this.coverView = coverView;
    }

    @Override
    public final void onCoverLoaded(Bitmap cover) {
        if (cover != null)
            coverView.setImageBitmap(cover);
    }
}
