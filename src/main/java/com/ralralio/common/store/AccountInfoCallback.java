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
        // Account info is written only while the fragment field read here holds a non-null view.
        final View v = this.fragment.I;
        if (v != null) {
            AccountFragment.populateInfo(v, map);
        }
    }

    @Override
    public final void onError(final int api, final String message) {
        // Errors with a zero or negative api value are dropped silently. Only positive values
        // reach the default error handling.
        if (api > 0) {
            super.onError(api, message);
        }
    }
}
