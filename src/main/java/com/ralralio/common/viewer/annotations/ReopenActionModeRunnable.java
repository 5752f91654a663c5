/*
 * Posted by ActionModeCallbackWrapper once the framework action mode is destroyed, to start the
 * parked support callback again on the activity with startSupportActionMode.
 */
package com.ralralio.common.viewer.annotations;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

final class ReopenActionModeRunnable implements Runnable {
  final ActionModeCallbackWrapper wrapper;
  final AppCompatActivity activity;
  final ActionMode.Callback pendingCallback;

  ReopenActionModeRunnable(ActionModeCallbackWrapper wrapper, AppCompatActivity activity, ActionMode.Callback pendingAction) {
    this.wrapper = wrapper;
    this.activity = activity;
    pendingCallback = pendingAction;
  }

  @Override
  public final void run() {
    activity.startSupportActionMode(pendingCallback);
  }
}
