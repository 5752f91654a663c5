/*
 * Opens a history screen from the account fragment with an animated start, choosing the activity
 * by the publication_type integer resource.
 */
package com.ralralio.common.store;

import android.content.Intent;
import android.view.View;

import com.ralralio.common.IntegerIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.BaseActivity;

final class MagazineHistoryClickListener implements View.OnClickListener
{
    final AccountFragment fragment;

    MagazineHistoryClickListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final AccountFragment fragment = this.fragment;
        // A value of 1 opens MagazineIssueActivity; any other value opens PurchaseHistoryActivity.
        if (Ralralio.getInstance().getResources().getInteger(IntegerIds.publication_type) == 1) {
            BaseActivity.startActivityAnimated(fragment.getActivity(), new Intent(Ralralio.getInstance(), (Class)MagazineIssueActivity.class));
        }
        else {
            BaseActivity.startActivityAnimated(fragment.getActivity(), new Intent(Ralralio.getInstance(), (Class)PurchaseHistoryActivity.class));
        }
    }
}
