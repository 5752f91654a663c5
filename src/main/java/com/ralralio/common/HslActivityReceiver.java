/*
 * Reacts to app-wide broadcasts on behalf of one HSLActivity by updating its import flag, network
 * state, cached tags and menu. The action string is compared against each known value in turn, at
 * most one branch runs, and unknown actions change nothing. Log-in and log-out both drop the
 * purchases, account and store tags before rebuilding the menu adapter.
 */
package com.ralralio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.store.PurchaseSyncChecker;
import com.ralralio.common.store.api.StoreApi2;

final class HslActivityReceiver extends BroadcastReceiver
{

    /**
     * Keeps the activity whose fields every branch of onReceive reads and writes; the receiver
     * does not register itself.
     */
    HslActivityReceiver(HSLActivity hslactivity)
    {
        super();
        activity = hslactivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals("Library.BOOK_IMPORT_STARTED"))
        {
            activity.setImportInProgress(true);
            return;
        }
        if (action.equals("Library.BOOK_IMPORT_DONE"))
        {
            activity.setImportInProgress(false);
            return;
        }
        if (action.equals("Ralralio.NETWORK_STATUS_ON"))
        {
            // On reconnect, sync setup is offered first and the network state refreshed; the menu
            // is rebuilt only when no store tag is cached and StoreApi2 reports a logged-in user.
            BookSyncService.promptSyncSetup(activity, new AccountSyncCallback(activity, 0));
            activity.refreshNetworkState();
            if (activity.storeTag == null && StoreApi2.isLoggedIn())
                activity.updateMenuAdapter(false);
            return;
        }
        if (action.equals("Ralralio.NETWORK_STATUS_OFF"))
        {
            // The pending main-thread runnable is cancelled so it won't run while offline, and the
            // field is nulled so later checks see nothing pending.
            if (activity.pendingRunnable != null)
            {
                Ralralio.cancelOnMainThread(activity.pendingRunnable);
                activity.pendingRunnable = null;
            }
            activity.refreshNetworkState();
            return;
        }
        if (action.equals("Ralralio.USER_LOG_IN"))
        {
            activity.purchasesTag = null;
            activity.accountTag = null;
            activity.storeTag = null;
            activity.updateMenuAdapter(false);
            // Downloads are fetched only when the activity holds no sync task.
            if (activity.syncTask == null)
                PurchaseSyncChecker.fetchDownloads(activity.importListener);
            return;
        }
        if (action.equals("Ralralio.USER_LOG_OUT"))
        {
            activity.purchasesTag = null;
            activity.accountTag = null;
            activity.storeTag = null;
            // Log-out also forgets pending download ids and passes true to the menu rebuild, where
            // log-in passes false.
            activity.pendingDownloadIds = null;
            activity.updateMenuAdapter(true);
        }
    }

    final HSLActivity activity;
}
