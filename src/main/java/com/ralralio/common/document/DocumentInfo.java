/*
 * Serializable record of a book's id, title, author and data folder, plus a map of extra values
 * read through type-checked getters.
 */
package com.ralralio.common.document;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class DocumentInfo implements Serializable {
  private static final long serialVersionUID = 7141285840104846223L;
  public String m_bundleId;
  public String m_title;
  public String m_author;
  public String m_dataDir;
  public HashMap m_extra = new HashMap();
  
  public final String getStringExtra(String name) {
    Object value = m_extra.get(name);
    // Returns null both for a missing name and for a value of another type, so callers cannot tell
    // the two apart.
    return (value instanceof String) ? (String)value : null;
  }
  
  public final Date getDateExtra(String name) {
    Object value = m_extra.get(name);
    // The same rule for dates: a missing name and a value that is not a Date both give null.
    return (value instanceof Date) ? (Date)value : null;
  }
}
