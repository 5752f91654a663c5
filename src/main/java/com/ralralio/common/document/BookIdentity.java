/*
 * Identifies a book by bundle id, title and author. Equality is by value over all three fields, so
 * identities can serve as keys in hash-based collections.
 */
package com.ralralio.common.document;

public final class BookIdentity {
  public String bundleId;
  public String title;
  public String author;

  public final boolean equals(Object other) {
    boolean result;
    if(this == other)
      result = true;
    else if(!(other instanceof BookIdentity))
      result = false;
    else {
      BookIdentity o = (BookIdentity)other;
      // All three fields must match by String.equals; a null field on the other identity simply
      // compares unequal.
      result = bundleId.equals(o.bundleId) && title.equals(o.title) && author.equals(o.author);
    }
    return result;
  }

  /**
   * Combines the hash codes of the three fields compared by equals.
   */
  public final int hashCode() {
    int h = bundleId == null ? 0 : bundleId.hashCode();
    h = 31 * h + (title == null ? 0 : title.hashCode());
    h = 31 * h + (author == null ? 0 : author.hashCode());
    return h;
  }

}
