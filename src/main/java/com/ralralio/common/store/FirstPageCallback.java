/*
 * Handles the result of the criteria search that loadCategories starts. A null or empty result
 * shows the no-publication message and empties the list. A single periodic item is not shown;
 * instead its bundles are fetched, and SecondPageCallback shows them as a multi-bundle page. Any
 * other result is shown as a plain list, and errors go to onLoadError.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.StringIds;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.store.api.StoreApi2;

import java.util.HashMap;
import java.util.Map;

final class FirstPageCallback extends RemoteCallback {

    final StoreFragment2 fragment;

    FirstPageCallback(StoreFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        fragment.onLoadError(errorCode, errorMessage);
    }

    @Override
    public final void onResult(Object result) {
        Map[] items = (Map[])result;
        boolean show = true;

        if (fragment.isViewReady()) {
            if (items != null && items.length != 0) {
                fragment.errorGroup.setVisibility(View.GONE);

                // If a single periodic item has no bookid, no request is made and nothing is
                // shown, so the previous list stays.
                if (items.length == 1) {
                    if (PublicationUtils.isPeriodic(items[0])) {
                        show = false;
                        String bookId = (String)items[0].get("bookid");
                        if (bookId != null) {
                            StoreApi2.getBundlesInfo(bookId, new HashMap(), new SecondPageCallback(this));
                        }
                    }
                }
            }
            else {
                fragment.errorText.setText(StringIds.no_publication_found);
                fragment.errorGroup.setVisibility(View.VISIBLE);
            }

            if (show) {
                // With null items this empties the list under the error message.
                fragment.showResults(items, false, false);
            }
        }
    }

}
