/*
 * Receives the result of an account info request and writes the returned map into the account
 * fragment's views. Only errors with a positive api code are passed on to the base handling.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class AccountInfoCallback extends RemoteCallback {
    final AccountFragment fragment;

    AccountInfoCallback(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResult(final Object result) {
        final Map<String, Object> map = (Map<String, Object>)result;
        // Account info is written only while the fragment has a view.
        final View v = this.fragment.getView();
        if (v != null) {
            AccountFragment.fillAccountInfo(v, map);
        }
    }

    @Override
    public final void onError(final int api, final String message) {
        // An api value of zero or below is dropped silently; only positive values reach the base
        // handler.
        if (api > 0) {
            super.onError(api, message);
        }
    }
}
