/*
 * Stores the pending download ids on the account fragment and updates its pending downloads
 * button.
 */
package com.ralralio.common.store;

import android.widget.Button;

import com.ralralio.common.StringIds;

final class PendingDownloadsCallback extends DownloadHandler
{
    final AccountFragment fragment;
    final Button button;

    PendingDownloadsCallback(final AccountFragment fragment, final Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final boolean shouldDownload(final String[] pendingDownloads, final boolean b) {
        this.fragment.pendingDownloads = pendingDownloads;
        final int length = this.fragment.pendingDownloads.length;
        // With three pending items, pend_downl is formatted with 3; with none, the button is left
        // as it was.
        if (length > 0) {
            this.button.setEnabled(true);
            this.button.setText((CharSequence)this.fragment.getString(StringIds.pend_downl, new Object[] { length }));
        }
        // Always returns false, whatever the list holds.
        return false;
    }
}
