/*
 * Turns the answer to a sync dialog into the stored SyncEnabled.cloud preference and reports it to
 * an optional callback.
 */
package com.ralralio.common.cloud;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.ralralio.common.Ralralio;

final class SyncEnabledDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  SyncResultCallback listener;
  
  public SyncEnabledDialogListener(SyncResultCallback syncState) {
    listener = syncState;
  }

  /**
   * Cancelling reports false but leaves the stored preference as it was.
   */
  public final void onCancel(DialogInterface dialog) {
    if(listener != null)
      listener.onResult(false);
  }

  public final void onClick(DialogInterface dialog, int which) {
    // Any button other than the positive one, such as negative or neutral, stores and reports
    // false.
    boolean withCloud = (which == DialogInterface.BUTTON_POSITIVE);
    PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).edit().putBoolean("SyncEnabled.cloud", withCloud).commit();
    if(listener != null)
      listener.onResult(withCloud);
  }
}
