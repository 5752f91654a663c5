package com.ralralio.common.document;

public final class BookIdentity {
  public String bundleId;
  public String title;
  public String author;

  /**
   * Compares all three fields. This object's fields must all be non-null.
   */
  public final boolean equals(Object other) {
    boolean result;
    if(this == other)
      result = true;
    else if(!(other instanceof BookIdentity))
      result = false;
    else {
      BookIdentity o = (BookIdentity)other;
      result = bundleId.equals(o.bundleId) && title.equals(o.title) && author.equals(o.author);
    }
    return result;
  }

}
