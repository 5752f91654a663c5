/*
 * Positive-button listener for the DRM about-to-expire dialog; it runs a ClearReminderTask on the
 * expiry notifier through Ralralio.executeTask, passing the book's bundle id as the only argument.
 */
package com.ralralio.common.utility;

import android.content.DialogInterface;

import com.ralralio.common.Ralralio;
import com.ralralio.common.library.ClearReminderTask;
import com.ralralio.common.library.ExpiryNotifier;

final class DrmContinueListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;
    final String bundleId;

    DrmContinueListener(BaseActivity activity, String bundleid) {
        this.activity = activity;
        bundleId = bundleid;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Ralralio.executeTask(new ClearReminderTask(ExpiryNotifier.getInstance()), new String[] {
                bundleId
        });
    }
}
