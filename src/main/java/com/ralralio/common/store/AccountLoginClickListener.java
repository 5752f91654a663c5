/*
 * Handles the account login button as a three-way switch on the fragment's state. It leaves edit
 * mode if that is active, logs out when a session exists, and otherwise starts the login flow.
 */
package com.ralralio.common.store;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralralio.common.ViewIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

final class AccountLoginClickListener implements View.OnClickListener
{
    final AccountFragment fragment;
    
    AccountLoginClickListener(final AccountFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        // Edit mode is checked first, so a click made while editing never logs in or out.
        if (this.fragment.editMode) {
            this.fragment.exitEditMode();
        }
        else if (StoreApi2.isLoggedIn()) {
            // Logging out is a login call with null credentials and no callback, so the view reset
            // below runs at once without waiting for any reply.
            final AccountFragment fragment = this.fragment;
            // After the null login, the logged-out buttons and pending views are shown and every
            // shown value is blanked.
            StoreApi2.loginAccount((String)null, (String)null, (RemoteCallback)null);
            fragment.showLoggedOut();
            fragment.refreshPendingDownloads();
            final ViewGroup viewGroup = (ViewGroup)fragment.getView().findViewById(ViewIds.account_info);
            if (viewGroup != null) {
                for (int childCount = viewGroup.getChildCount(), i = 0; i < childCount; ++i) {
                    ((TextView)viewGroup.getChildAt(i).findViewById(ViewIds.row_value)).setText("");
                }
            }
        }
        else {
            this.fragment.startLogin();
        }
    }
}
