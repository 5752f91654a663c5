/*
 * A page link holding a page index. It converts to and from the text "PageLocation:<n>", can be
 * written to a parcel, and is equal to another location with the same page index.
 */
package com.ralralio.common.document;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.utility.ValueParser;

public class PageLocation implements StringConvertibleLink {
  public int page = 0;
  
  public static final Parcelable.Creator CREATOR = new PageLocationCreator();
  
  public PageLocation(int pageIndex) {
    page = pageIndex;
  }
  
  public PageLocation(String text) {
    page = -1;// invalid
    // The prefix is optional and 13 is its length, so "PageLocation:7" and "7" both give page 7.
    // Text that does not parse gives 0.
    int pos = (text.startsWith("PageLocation:")) ? 13 : 0;
    page = ValueParser.parseIntOrDefault(text.substring(pos), 0);
  }
  
  /**
   * Reads the single int written by writeToParcel, so both must keep the same layout.
   */
  PageLocation(Parcel parcel) {
    page = parcel.readInt();
  }

  public final String serialize() {
    return "PageLocation:" + String.valueOf(page);
  }
  
  public final Type getLinkType() {
    return Type.GOTO_PAGE;
  }

  public final Uri getUri() {
    return null;
  }

  public int describeContents() {
    return 0;
  }

  public boolean equals(Object other) {
    if(this == other)
      return true;
    if(other == null)
      return false;
    if(!(other instanceof PageLocation))
      return false;
    PageLocation o = (PageLocation)other;
    return page == o.page;
  }

  public int hashCode() {
    // Equals 31 + page, so equal locations get equal hashes.
    return 31 * 1 + page;
  }

  public String toString() {
    return String.valueOf(page);
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(page);
  }
  
}
