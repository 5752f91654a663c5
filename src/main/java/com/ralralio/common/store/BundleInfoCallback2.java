/*
 * Ends a bundle info request started from ItemClickListener. The busy state is cleared in both
 * outcomes; then the info opens in BundleInfoViewDialog, or the error shows as a toast.
 */
package com.ralralio.common.store;

import android.app.Activity;
import android.widget.Toast;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class BundleInfoCallback2 extends RemoteCallback {
    final ItemClickListener owner;

    BundleInfoCallback2(ItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(final Object result) {
        final Map<String, Object> info = (Map<String, Object>) result;
        owner.setBusy(false);
        // Busy is cleared before this check, so it never stays set when the view is gone.
        if (this.owner.fragment.isViewReady()) {
            final Activity activity = this.owner.fragment.getActivity();
            if (activity != null) {
                activity.startActivity(BundleInfoViewActivity.createIntent(activity, info, BundleInfoViewDialog.class));
            }
        }
    }

    @Override
    public final void onError(final int status, final String result) {
        this.owner.setBusy(false);
        // No toast is shown once the fragment's view is not ready.
        if (this.owner.fragment.isViewReady()) {
            Toast.makeText(this.owner.fragment.getActivity(), (CharSequence)result, Toast.LENGTH_SHORT).show();
        }
    }
}
