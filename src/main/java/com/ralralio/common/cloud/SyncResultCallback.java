/*
 * Receives whether cloud sync ended up enabled after the user answered.
 */
package com.ralralio.common.cloud;

public interface SyncResultCallback {
  void onResult(boolean syncEnabled);
}
