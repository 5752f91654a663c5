/*
 * Tagged wrapper for values coming from the native engine. Type codes are 2 int, 3 float, 4
 * string, 5 array handle, 6 dictionary handle and 7 none. On a type mismatch the accessors return
 * defaults: 0, 0.0, an empty string, a count of 0, or a type-7 object. Because of this, chains
 * such as dictEntry(key).elementAt(i) do not fail on a wrong type. Array and dictionary handles
 * are released in finalize.
 */
package com.ralralio.pdfengine;

public class PDFObject {
  static {
    System.loadLibrary("pdfengine");
    // Runs once, after the library is loaded and before any native accessor is used.
    staticInit();
  }

  public int type;
  public Object value;

  public PDFObject() {
    this.value = null;
    this.type = 7;
  }

  /**
   * Gives the same empty type-7 object as the public no-argument constructor; the byte only
   * selects this overload.
   */
  private PDFObject(byte ignored) {
    this.value = null;
    this.type = 7;
  }

  public PDFObject(Object value) {
    this.value = value;
    if (this.value == null) {
      this.type = 7;
      return;
    }

    if ((this.value instanceof Integer)) {
      this.type = 2;
      return;
    }

    if ((this.value instanceof Float)) {
      this.type = 3;
      return;
    }

    if ((this.value instanceof String)) {
      this.type = 4;
      return;
    }
    
    // native handles: the low bit tells arrays (5) from dictionaries (6)
    if ((this.value instanceof Long)) {
      // A handle of 0x1000 gives type 5, and 0x1001 gives type 6.
      this.type = (5 + (int)(0x1 & ((Long)this.value).longValue()));
      return;
    }

    // Any other boxed type, such as Double, is rejected.
    throw new RuntimeException("Object has unexpected type");
  }

  private static native int getArrayCount(long arrayHandle);

  private static native Object getArrayItem(long arrayHandle, int index);

  private static native Object getDictItem(long dictHandle, String key);

  private static native void releaseObject(long objectHandle);

  private static native void staticInit();

  public final int asInt() {
    int result = 0;
    if (this.type == 2) {
      result = ((Integer)this.value).intValue();
    }
    return result;
  }

  public final PDFObject elementAt(int index) {
    PDFObject item;
    if (this.type == 5)
      item = new PDFObject(getArrayItem(((Long)this.value).longValue(), index));
    else {
      item = new PDFObject((byte) 0);
    }
    return item;
  }

  public final PDFObject dictEntry(String key) {
    PDFObject entry;
    if (this.type == 6)
      entry = new PDFObject(getDictItem(((Long)this.value).longValue(), key));
    else {
      entry = new PDFObject((byte) 0);
    }
    return entry;
  }

  public final float asFloat() {
    float result = 0.0F;
    if (this.type == 3)
      result = ((Float)this.value).floatValue();
    else if (this.type == 2) {
      // An integer is widened, so type 2 holding 7 yields 7.0.
      result = ((Integer)this.value).intValue();
    }
    
    return result;
  }

  public final int count() {
    int itemCount = 0;
    if (this.type == 5)
      itemCount = getArrayCount(((Long)this.value).longValue());
    return itemCount;
  }

  /**
   * Two wrappers are equal only when their type codes match and their values are equal. A raw
   * value is compared with the wrapped value, so new PDFObject(5).equals(5) is true while
   * Integer.valueOf(5).equals(that wrapper) is not.
   */
  public boolean equals(Object other) {
    boolean equal = false;
    if ((other instanceof PDFObject)) {
      PDFObject otherObject = (PDFObject)other;
      if (this.type == otherObject.type)
        equal = (this.value == null) ? (otherObject.value == null) : this.value.equals(otherObject.value);
    } else {
      equal = (this.value != null) && this.value.equals(other);
    }
    return equal;
  }

  protected void finalize() throws Throwable {
    try {
      // Only handle types own native resources; the other types hold plain Java values.
      if ((this.type == 5) || (this.type == 6)) {
        releaseObject(((Long)this.value).longValue());
      }
    } finally {
      super.finalize();
    }
  }

  public String toString() {
    String text = "";
    if (this.type == 4)
      text = (String)this.value;
    return text;
  }
}
