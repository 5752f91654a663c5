/*
 * A hyperlink that can be written out as a string through serialize.
 */
package com.ralralio.common.document;

public abstract interface StringConvertibleLink extends Hyperlink {
  
  public abstract String serialize();
}
