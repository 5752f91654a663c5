/*
 * Collects the bytes of a line that spans several LineReader refills, then decodes them with the
 * reader's charset.
 */
package com.ralralio.common.utility;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

final class LineBuffer extends ByteArrayOutputStream
{

    final LineReader reader;

    LineBuffer(LineReader linereader, int i)
    {
        super(i);
        reader = linereader;
    }

    public final String toString()
    {
        int i;
        // Drops one trailing CR, so a CR LF pair split across two refills still yields a line
        // without the CR.
        if(count > 0 && buf[count - 1] == 13)
            i = count - 1;
        else
            i = count;
        try
        {
            String s = new String(buf, 0, i, reader.charset.name());
            return s;
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            // LineReader only accepts Charsets.ascii, so an unsupported encoding is treated as
            // impossible.
            throw new AssertionError(unsupportedencodingexception);
        }
    }
}
