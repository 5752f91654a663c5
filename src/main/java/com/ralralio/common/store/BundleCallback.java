/*
 * Receives the details of the one bundle that showResults requests in the multi-bundle layout and
 * puts them into the info container, which showResults has filled with a spinner. A result clears
 * the container and puts a BundleInfoFragment in its place through a back-stacked transaction on
 * the given child fragment manager. An error swaps the spinner for the message, centred and
 * filling the container.
 */
package com.ralralio.common.store;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class BundleCallback extends RemoteCallback {

    final StoreFragment2 fragment;
    final ViewGroup container;
    final android.support.v4.app.FragmentManager manager;

    BundleCallback(StoreFragment2 fragment, ViewGroup container, android.support.v4.app.FragmentManager manager) {
        this.fragment = fragment;
        this.container = container;
        this.manager = manager;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        // Skips all UI work once the list is gone, as after onDestroyView, since the container may
        // no longer be on screen.
        if (fragment.isViewReady()) {
            container.removeAllViews();
            TextView errorText = new TextView(fragment.getActivity());
            errorText.setText(errorMessage);
            errorText.setGravity(Gravity.CENTER);
            container.addView(errorText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public final void onResult(Object result) {
        Map bundle = (Map)result;
        if (fragment.isViewReady()) {
            container.removeAllViews();
            BundleInfoFragment infoFragment = BundleInfoFragment.newInstance(bundle);
            manager.beginTransaction().replace(container.getId(), infoFragment).addToBackStack(null).commit();
        }
    }

}
