/*
 * Finishes the bundle-list request that ItemClickListener starts for a tapped periodic item. A
 * result is shown as a multi-bundle page with changePage set. An error shows its message in the
 * error group and empties the list.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class BundleItemCallback extends RemoteCallback {

    final ItemClickListener listener;

    BundleItemCallback(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        // The busy flag is cleared before the view check, so taps work again even when the view
        // was rebuilt in the meantime.
        listener.setBusy(false);
        if (listener.fragment.isViewReady()) {
            listener.fragment.errorText.setText(errorMessage);
            listener.fragment.errorGroup.setVisibility(View.VISIBLE);
            listener.fragment.showResults(null, false, false);
        }
    }

    @Override
    public final void onResult(Object result) {
        Map[] items = (Map[])result;
        listener.setBusy(false);
        if (listener.fragment.isViewReady()) {
            listener.fragment.showResults(items, true, true);
        }
    }

}
