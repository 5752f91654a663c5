/*
 * Handles the purchase result. On success it either starts one download and queues it in the
 * fragment, or opens PendingDownloadActivity when several bundles come back. On failure it shows a
 * message naming the bundle and the price.
 */
package com.ralralio.common.store;

import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.library.LibraryService;
import com.ralralio.common.store.api.RemoteCallback;
import com.ralralio.common.utility.NotificationReceiver;

import java.util.HashMap;
import java.util.Map;

final class PurchaseCallback extends RemoteCallback {

    final PriceItemClickListener parent;
    final PriceInfo item;

    PurchaseCallback(PriceItemClickListener parent, PriceInfo info) {
        this.parent = parent;
        this.item = info;
    }

    @Override
    public final void onResult(Object result) {
        Map r = (Map) result;
        String bundleName = (String) this.parent.parent.params.get("title");
        if ("success".equals(r.get("status"))) {
            String[] bundles = (String[]) ((String[]) r.get("bundles"));
            // Zero or one bundle means a single download; two or more go to
            // PendingDownloadActivity.
            if (bundles == null || bundles.length <= 1) {
                Map params = this.parent.parent.params;
                String resourceId = (String) this.parent.parent.params.get("resourceid");
                String bundleId = (String) this.parent.parent.params.get("bundleid");
                boolean isDownloadStarted;
                // Without a resourceid in the listener's params, the first resid from the result
                // is used. Example: resids r1,r2 and bundles b9 give a copy of params plus the
                // result, with resourceid r1 and bundleid b9, and queueDownload gets b9.
                if (resourceId == null) {
                    String[] resources = (String[]) ((String[]) r.get("resids"));
                    if (resources != null && resources.length > 0) {
                        resourceId = resources[0];
                        // A copy is merged so that the listener's own params map stays unchanged.
                        params = new HashMap(this.parent.parent.params);
                        params.putAll(r);
                        params.put("resourceid", resourceId);
                        if (bundles != null && bundles.length > 0) {
                            bundleId = bundles[0];
                            params.put("bundleid", bundleId);
                        }
                        isDownloadStarted = true;
                    } else {
                        // With no resid at all, nothing is started and no message is shown.
                        isDownloadStarted = false;
                    }
                } else {
                    isDownloadStarted = true;
                }
                if (isDownloadStarted) {
                    LibraryService.startDownloadAndInstall(params);
                    this.parent.parent.fragment.queueDownload(bundleId, bundleName);
                }
            } else {
                PendingDownloadActivity.start(this.parent.parent.fragment.getActivity(), bundles, true);
            }
        } else {
            // Any status other than success, including a missing one, reports failure with the
            // bundle title and the price label.
            NotificationReceiver.showMessage(1, Ralralio.getInstance().getString(StringIds.error_purchase_failed, new Object[]
                {bundleName, this.item.label}));
        }
    }
}
