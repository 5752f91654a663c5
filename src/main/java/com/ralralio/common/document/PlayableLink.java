package com.ralralio.common.document;

import android.graphics.RectF;

/**
 * Link to media that a player can show embedded, in a popup or full screen, with the player's
 * placement and controls.
 */
public abstract interface PlayableLink extends Hyperlink {
  
  public abstract RectF getRect();
  public abstract int getGravity();
  public abstract boolean hasControls();
  public abstract boolean hasCloseButton();
  public abstract boolean isAutoPlay();
  public abstract int getFlags();
  public abstract int getWidth();
  public abstract int getHeight();
}
