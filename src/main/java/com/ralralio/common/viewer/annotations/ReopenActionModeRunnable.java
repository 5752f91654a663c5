package com.ralralio.common.viewer.annotations;

/**
 * Passes the waiting callback to the activity after the previous action mode has been destroyed.
 */
final class ReopenActionModeRunnable implements Runnable {
  final ActionModeCallbackWrapper wrapper;
  final android.support.v7.a.g activity;
  final android.support.v7.c.b pendingCallback;

  ReopenActionModeRunnable(ActionModeCallbackWrapper wrapper, android.support.v7.a.g activity, android.support.v7.c.b pendingAction) {
    this.wrapper = wrapper;
    this.activity = activity;
    pendingCallback = pendingAction;
  }

  @Override
  public final void run() {
    activity.a(pendingCallback);
  }
}
