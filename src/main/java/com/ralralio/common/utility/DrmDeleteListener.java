/*
 * Positive-button listener for the DRM expired dialog; it starts LibraryService with a
 * Library.REMOVE_BOOK intent carrying the bundle id. The click only starts the service and does
 * not wait for the book to be removed.
 */
package com.ralralio.common.utility;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralralio.common.library.LibraryService;

final class DrmDeleteListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    final String bundleId;

    DrmDeleteListener(BaseActivity activity, String bundleid) {
        this.activity = activity;
        bundleId = bundleid;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, LibraryService.class);
        intent.setAction("Library.REMOVE_BOOK");
        intent.putExtra("bundleid", bundleId);
        activity.startService(intent);
    }
}
