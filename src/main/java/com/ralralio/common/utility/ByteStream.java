/*
 * Abstract closeable byte source that reads into a buffer at an offset and reports its length.
 */
package com.ralralio.common.utility;

import java.io.Closeable;

public abstract class ByteStream implements Closeable {
    public abstract int read(byte[] buffer, int offset);

    public abstract long length();
}
