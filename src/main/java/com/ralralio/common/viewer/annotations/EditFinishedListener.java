/*
 * Notified by NoteActionModeCallback when its action mode is destroyed, unless that destroy only
 * parked the callback for a restart.
 */
package com.ralralio.common.viewer.annotations;

public interface EditFinishedListener {
  public void onEditFinished();
}
