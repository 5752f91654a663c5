/*
 * Opens the pending download screen with the fragment's pending list, which
 * PendingDownloadsCallback fills in. A null or empty list makes the click do nothing.
 */
package com.ralralio.common.store;

import android.view.View;

final class PendingDownloadClickListener implements View.OnClickListener
{
    final AccountFragment fragment;

    PendingDownloadClickListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final AccountFragment fragment = this.fragment;
        if (fragment.pendingDownloads != null && fragment.pendingDownloads.length > 0) {
            PendingDownloadActivity.start(fragment.getActivity(), fragment.pendingDownloads, true);
        }
    }
}
