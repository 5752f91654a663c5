/*
 * Posts SOAP envelopes to one fixed URL and can parse the reply body into a second envelope.
 * Errors are logged rather than thrown, so callers judge the outcome from the returned status
 * code.
 */
package com.ralralio.common.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class SoapClient
{

    /**
     * Null when the constructor received a malformed URL; send then returns 0 without connecting.
     */
    URL url;

    public SoapClient(String s)
    {
        try
        {
            url = new URL(s);
            return;
        }
        catch(MalformedURLException malformedurlexception)
        {
            Log.wtf("Ralralio", malformedurlexception);
        }
    }

    /**
     * Returns the HTTP status, or 0 when no response code was read. The reply is parsed only on
     * 200 and only when soapenvelope1 is non-null. Parsing first seeks the Envelope element, then
     * the Body element, by exact name.
     */
    public final int send(SoapEnvelope soapenvelope, SoapEnvelope soapenvelope1)
    {
        HttpURLConnection httpurlconnection = null;
        int i = 0;
        if(url != null)
        {
            OutputStream outputstream = null;
            try
            {
                httpurlconnection = (HttpURLConnection)url.openConnection();
                httpurlconnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // Asks the server to close the connection after this exchange; the finally block
                // also disconnects.
                httpurlconnection.setRequestProperty("Connection", "close");
                httpurlconnection.setConnectTimeout(10000);
                httpurlconnection.setDoOutput(true);
                outputstream = new BufferedOutputStream(httpurlconnection.getOutputStream());
                // The XML declaration is written ahead of the envelope, in UTF-8 to match the
                // Content-Type.
                outputstream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
                soapenvelope.writeTo(outputstream);
                outputstream.flush();
                // An IOException before this point leaves i at 0, while one thrown during parsing
                // keeps the code that was read.
                i = httpurlconnection.getResponseCode();
                if(i != HttpURLConnection.HTTP_OK)
                {
                    Log.e("Ralralio", (new StringBuilder()).append("Get code ").append(String.valueOf(i)).append(" while sending message ").append(soapenvelope.m_message).toString());
                } else
                if(soapenvelope1 != null)
                {
                    XmlReader xmlreader = XmlReader.fromStream(new BufferedInputStream(httpurlconnection.getInputStream()));
                    if(xmlreader != null && xmlreader.seekElement("Envelope", false) && xmlreader.seekElement("Body", false))
                        soapenvelope1.parseFrom(xmlreader);
                }
            }
            catch(IOException ioexception)
            {
                Log.wtf("Ralralio", ioexception);
            }
            finally
            {
                // Runs on every path, closing the request stream and releasing the connection even
                // after an error.
                FileUtils.closeQuietly(outputstream);
                if(httpurlconnection != null)
                    httpurlconnection.disconnect();
            }
        }
        return i;
    }
}
