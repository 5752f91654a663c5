/*
 * Reacts to the outcomes of a login flow for an HSLActivity. On completion it starts
 * CreateAccountActivity for a result with request code 2. On a download request it records the
 * product ids as pending and refreshes the menu. On cancel it finishes the activity only when the
 * login_type integer resource equals 2.
 */
package com.ralralio.common;

import android.content.Intent;

import com.ralralio.common.store.CreateAccountActivity;
import com.ralralio.common.store.ActionHandler;

final class LoginActivityCallback extends ActionHandler {
    final HSLActivity activity;

    LoginActivityCallback(HSLActivity hslActivity) {
        activity = hslActivity;
    }
    
    @Override
    public final void onComplete() {
        // show create account screen
        Intent intent = new Intent(activity, CreateAccountActivity.class);
        activity.startActivityForResult(intent, 2);
    }
    
    @Override
    public final boolean shouldDownload(String[] productIds,
            boolean preventAddedToQueue) {
        activity.syncTask = null;
        activity.pendingDownloadIds = productIds;
        // Pending downloads open at once only when preventAddedToQueue is true, and that same flag
        // is returned.
        if (preventAddedToQueue) {
            activity.openPendingDownloads();
        }
        activity.updateMenuAdapter(true);
        return preventAddedToQueue;
    }
    
    @Override
    public final void onCancel() {
        if (Ralralio.getInstance().getResources().getInteger(IntegerIds.login_type)
                == 2)
            activity.finish();
    }
}
