/*
 * Opens the token entry dialog from the account screen when a store connection exists, and
 * otherwise shows a short no-internet toast.
 */
package com.ralralio.common.store;

import android.view.View;
import android.widget.Toast;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.StoreApi2;

final class SupportClickListener implements View.OnClickListener
{
    final AccountFragment fragment;

    SupportClickListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        // The connection is checked on each click, so the dialog is never opened without a store
        // connection.
        if (StoreApi2.hasStoreConnection()) {
            new TokenEntryDialog().show(this.fragment.getActivity());
        }
        else {
            Toast.makeText(this.fragment.getActivity(), (CharSequence)this.fragment.getString(StringIds.error_no_internet), Toast.LENGTH_SHORT).show();
        }
    }
}
