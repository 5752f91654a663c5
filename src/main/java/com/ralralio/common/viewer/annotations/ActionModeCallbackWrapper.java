/*
 * Wraps a framework ActionMode.Callback for a TextAnnotView and passes create, prepare and click
 * calls straight through. On destroy, it clears the view's actionModeActive flag and takes any
 * support action-mode callback parked in the view's actionMode field. After the wrapped callback's
 * own teardown has run, it posts that parked callback to the main thread so it is started again.
 */
package com.ralralio.common.viewer.annotations;

import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.ralralio.common.Ralralio;

final class ActionModeCallbackWrapper implements ActionMode.Callback {
  final TextAnnotView annotView;
  final ActionMode.Callback callback;

  ActionModeCallbackWrapper(TextAnnotView annotView, ActionMode.Callback actionModeCallback) {
    this.annotView = annotView;
    callback = actionModeCallback;
  }

  @Override
  public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
    return callback.onActionItemClicked(actionMode, menuItem);
  }

  @Override
  public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    return callback.onCreateActionMode(actionMode, menu);
  }

  @Override
  public final void onDestroyActionMode(ActionMode actionMode) {
    annotView.actionModeActive = false;
    // The parked callback is read and the field cleared before delegating, so this destroy
    // restarts it at most once.
    android.support.v7.view.ActionMode.Callback action = annotView.actionMode;
    annotView.actionMode = null;
    callback.onDestroyActionMode(actionMode);

    if (action != null) {
      AppCompatActivity activity = (AppCompatActivity) annotView.getContext();
      Ralralio.postOnMainThread(new ReopenActionModeRunnable(this, activity, action));
    }
  }

  @Override
  public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
    return callback.onPrepareActionMode(actionMode, menu);
  }
}
