/*
 * A parcelable link whose type says whether it goes to a page, embeds, pops up or leads outside
 * the book.
 */
package com.ralralio.common.document;

import android.net.Uri;
import android.os.Parcelable;

public abstract interface Hyperlink extends Parcelable {
  
  public enum Type {
    GOTO_PAGE,
    EMBEDDED,
    POPUP,
    EXTERNAL
  }
  
  public abstract Type getLinkType();
  public abstract Uri getUri();
}
