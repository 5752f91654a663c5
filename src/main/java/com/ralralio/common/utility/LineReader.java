/*
 * Splits a byte stream into LF-terminated lines and drops a CR just before each LF, reading
 * through an 8192-byte buffer. A line that runs past the buffered bytes is copied chunk by chunk
 * into a LineBuffer until an LF arrives. Reads and close lock on the stream, and reading after
 * close throws.
 */
package com.ralralio.common.utility;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

final class LineReader
    implements Closeable
{

    final Charset charset;
    private byte buffer[];
    private final InputStream stream;
    /**
     * The unread bytes are buffer[pos..limit). When pos >= limit, the buffer must be refilled.
     */
    private int pos;
    private int limit;

    public LineReader(InputStream inputstream, Charset charset1)
    {
        this(inputstream, charset1, (byte)0);
    }

    private LineReader(InputStream inputstream, Charset charset1, byte byte0)
    {
        if(inputstream == null || charset1 == null)
            throw new NullPointerException();
        // Only Charsets.ascii is accepted; in it each byte is one character, so bytes 10 and 13
        // are LF and CR.
        if(!charset1.equals(Charsets.ascii))
        {
            throw new IllegalArgumentException("Unsupported encoding");
        } else
        {
            stream = inputstream;
            charset = charset1;
            buffer = new byte[8192];
            return;
        }
    }

    /**
     * End of stream throws EOFException instead of leaving an empty buffer.
     */
    private void fill()
        throws IOException
    {
        int i = stream.read(buffer, 0, buffer.length);
        if(i == -1)
        {
            throw new EOFException();
        } else
        {
            pos = 0;
            limit = i;
            return;
        }
    }

    /**
     * A final line with no LF is not returned; the EOFException from fill propagates instead.
     */
    public final String readLine()
        throws IOException
    {
        synchronized(stream)
        {
            if(buffer == null)
                throw new IOException("LineReader is closed");
            if(pos >= limit)
                fill();
            for(int i = pos; i != limit; i++)
            {
                if(buffer[i] == 10)
                {
                    // Example: bytes "ab\r\n" at pos 0 find the LF at index 3, trim the end to 2,
                    // return "ab" and set pos to 4.
                    int j = i != pos && buffer[i - 1] == 13 ? i - 1 : i;
                    String s = new String(buffer, pos, j - pos, charset.name());
                    pos = i + 1;
                    return s;
                }
            }

            // No line end in the buffer yet: collect data until one is found
            ByteArrayOutputStream bytearrayoutputstream = new LineBuffer(this, (limit - pos) + 80);
            do
            {
                bytearrayoutputstream.write(buffer, pos, limit - pos);
                // Marks the copied bytes as consumed before refilling. If fill throws, the next
                // call then refills instead of returning these bytes again.
                limit = -1;
                fill();
                for(int k = pos; k != limit; k++)
                {
                    if(buffer[k] == 10)
                    {
                        // An LF at the start of a chunk adds nothing, and a CR left over from the
                        // previous chunk is trimmed by LineBuffer.
                        if(k != pos)
                            bytearrayoutputstream.write(buffer, pos, k - pos);
                        pos = k + 1;
                        return bytearrayoutputstream.toString();
                    }
                }

            } while(true);
        }
    }

    /**
     * Repeated calls do nothing; the stream is closed only once.
     */
    public final void close()
        throws IOException
    {
        synchronized(stream)
        {
            if(buffer != null)
            {
                buffer = null;
                stream.close();
            }
        }
    }
}
