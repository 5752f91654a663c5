/*
 * A clickable area on an IBK page. It gives its bounds and the page it leads to, returns a copy
 * under a matrix transform, and may carry a parcelable overlay that draws into a bitmap callback.
 */
package com.ralralio.common.document;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcelable;

import com.ralralio.common.document.ibk.IBKDocument;

public abstract interface Hotspot extends PlayableLink {
  
  public abstract RectF getBounds();
  public abstract int resolvePage(IBKDocument doc);
  public abstract Hotspot transform(Matrix transform);
  
  interface Overlay extends Parcelable {
    public abstract int getKind();
    public abstract void draw(BitmapCallback result);
  }
  
  public abstract Overlay getOverlay();
}
