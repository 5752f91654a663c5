/*
 * Wraps an XmlPullParser with forward-only helpers for walking nested elements. The started flag
 * records whether the element at the current position is still open. Seeking, reading names and
 * reading text clear it when they consume that element's end tag, and skipElement then only
 * re-arms it instead of reading on. Parser errors become false, null or partial text instead of
 * exceptions.
 */
package com.ralralio.common.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlReader
{

    /**
     * Public so callers can read names and attributes at the current position.
     */
    public XmlPullParser parser;
    /**
     * True while the current element's end tag has not been consumed; the constructors set it for
     * the document level.
     */
    private boolean started;

    private XmlReader(XmlPullParser xmlpullparser, InputStream inputstream)
        throws XmlPullParserException
    {
        parser = xmlpullparser;
        // A null encoding leaves detecting the encoding to the parser.
        parser.setInput(inputstream, null);
        started = true;
    }

    private XmlReader(XmlPullParser xmlpullparser, Reader reader)
        throws XmlPullParserException
    {
        parser = xmlpullparser;
        parser.setInput(reader);
        started = true;
    }

    /**
     * flag turns on namespace awareness. The whole file is read into memory first, with or
     * without a transformer. Null bytes, a null transform result or an exception all give null.
     */
    public static XmlReader fromFile(File file, boolean flag, FileTransformer filetransformer)
    {
        XmlReader xmlreader = null;
        try
        {
            InputStream inputstream;
            if(filetransformer != null)
            {
                byte abyte0[] = FileUtils.readFileBytes(file);
                if(abyte0 != null)
                {
                    byte abyte1[] = filetransformer.transform(file, abyte0);
                    if(abyte1 != null)
                        inputstream = new ByteArrayInputStream(abyte1);
                    else
                        inputstream = null;
                } else
                {
                    inputstream = null;
                }
            } else
            {
                byte abyte2[] = FileUtils.readFileBytes(file);
                inputstream = abyte2 != null ? new ByteArrayInputStream(abyte2) : null;
            }
            if(inputstream != null)
            {
                XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
                xmlpullparserfactory.setNamespaceAware(flag);
                xmlreader = new XmlReader(xmlpullparserfactory.newPullParser(), inputstream);
            }
        }
        catch(Exception exception)
        {
            Log.wtf("Ralralio", exception);
        }
        return xmlreader;
    }

    /**
     * Always namespace-aware, which is how SoapClient reads replies. Returns null if the parser
     * cannot be created or cannot take the stream.
     */
    public static XmlReader fromStream(InputStream inputstream)
    {
        XmlReader xmlreader;
        try
        {
            XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
            xmlpullparserfactory.setNamespaceAware(true);
            xmlreader = new XmlReader(xmlpullparserfactory.newPullParser(), inputstream);
        }
        catch(Exception exception)
        {
            Log.wtf("Ralralio", exception);
            return null;
        }
        return xmlreader;
    }

    /**
     * flag turns on namespace awareness; any setup error gives null.
     */
    public static XmlReader fromString(String s, boolean flag)
    {
        XmlReader xmlreader;
        try
        {
            XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
            xmlpullparserfactory.setNamespaceAware(flag);
            xmlreader = new XmlReader(xmlpullparserfactory.newPullParser(), new StringReader(s));
        }
        catch(Exception exception)
        {
            Log.wtf("Ralralio", exception);
            xmlreader = null;
        }
        return xmlreader;
    }

    /**
     * Looks up an attribute of the current start tag without a namespace. A missing attribute
     * gives an empty string rather than null.
     */
    public final String getAttributeValue(String s)
    {
        if((s = parser.getAttributeValue(null, s)) == null)
            s = "";
        return s;
    }

    /**
     * Consumes events up to and including the end tag of the element the reader is in, recursing
     * through nested elements. Returns true when that end tag is found, and false at end of
     * document or on error.
     */
    public final boolean skipElement()
    {
        // An earlier call already consumed the end tag, so nothing is read. The flag is restored
        // so that later calls continue at the outer level.
        if(!started)
        {
            started = true;
            return true;
        }
        try
        {
            int i;
            do
            {
                i = parser.next();
                if(i == XmlPullParser.START_TAG)
                {
                    // Consumes the whole nested element, so its end tag does not end this loop.
                    skipElement();
                    continue;
                }
                if(i == XmlPullParser.END_TAG)
                    return true;
            } while(i != XmlPullParser.END_DOCUMENT);
        }
        catch(Exception exception)
        {
            return false;
        }
        return false;
    }

    /**
     * Moves to the next child start tag named s, ignoring case when flag is set, and leaves the
     * parser on it. Returns false and clears started if the enclosing element ends first.
     */
    public final boolean seekElement(String s, boolean flag)
    {
        if(started)
        {
            try
            {
                int i = parser.next();
                do
                {
                    if(i == XmlPullParser.START_TAG)
                    {
                        String s1 = parser.getName();
                        if(flag ? s1.equalsIgnoreCase(s) : s1.equals(s))
                            return true;
                        // Example: inside Envelope with children Header and Body, seeking Body
                        // skips all of Header, including its content, and stops on Body.
                        skipElement();
                    } else
                    if(i == XmlPullParser.END_TAG || i == XmlPullParser.END_DOCUMENT)
                    {
                        started = false;
                        break;
                    }
                    i = parser.next();
                } while(true);
            }
            catch(Exception exception)
            {
                Log.wtf("Ralralio", exception);
            }
        }
        return false;
    }

    /**
     * Returns the name of the next child start tag, leaving the parser on it, with text in between
     * passed over. Returns null and clears started when the enclosing element ends.
     */
    public final String nextElementName()
    {
        try
        {
            if(started)
            {
                int i = parser.next();
                do
                {
                    if(i == XmlPullParser.START_TAG)
                        return parser.getName();
                    if(i == XmlPullParser.END_TAG || i == XmlPullParser.END_DOCUMENT)
                    {
                        started = false;
                        break;
                    }
                    i = parser.next();
                } while(true);
            }
        }
        catch(Exception exception)
        {
            Log.wtf("Ralralio", exception);
        }
        return null;
    }

    /**
     * Finishes the current element, then returns the name of its next sibling, or null when the
     * parent ends.
     */
    public final String skipAndNextName()
    {
        skipElement();
        return nextElementName();
    }

    /**
     * Concatenates all text inside the current element, nested elements included, and consumes its
     * end tag. Example: at the start of <a> in <a>x<b>y</b>z</a>, it returns "xyz".
     */
    public final String readText()
    {
        String s;
        if(started)
        {
            StringBuilder stringbuilder = new StringBuilder(0);
            try
            {
                int i = parser.next();
                do
                {
                    if(i == XmlPullParser.TEXT)
                    {
                        stringbuilder.append(parser.getText());
                    } else
                    {
                        if(i == XmlPullParser.END_TAG || i == XmlPullParser.END_DOCUMENT)
                        {
                            started = false;
                            break;
                        }
                        if(i == XmlPullParser.START_TAG)
                        {
                            stringbuilder.append(readText());
                            // The nested call cleared started at the inner end tag. It is set back
                            // because this outer element is still open.
                            started = true;
                        }
                    }
                    i = parser.next();
                } while(true);
            }
            catch(Exception exception)
            {
                Log.wtf("Ralralio", exception);
            }
            s = stringbuilder.toString();
        } else
        {
            s = "";
        }
        return s;
    }
}
