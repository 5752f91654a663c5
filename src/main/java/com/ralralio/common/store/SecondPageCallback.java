/*
 * Second step after FirstPageCallback has found a single periodic item. The bundle list is shown
 * as a multi-bundle page, with its first entry going to the info pane and changePage false. Errors
 * take the same path as in the first step.
 */
package com.ralralio.common.store;

import com.ralralio.common.store.api.RemoteCallback;

import java.util.Map;

final class SecondPageCallback extends RemoteCallback {

    final FirstPageCallback firstPage;

    SecondPageCallback(FirstPageCallback firstPage) {
        this.firstPage = firstPage;
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        firstPage.fragment.onLoadError(errorCode, errorMessage);
    }

    @Override
    public final void onResult(Object result) {
        Map[] items = (Map[])result;
        if (firstPage.fragment.isViewReady()) {
            firstPage.fragment.showResults(items, true, false);
        }
    }

}
