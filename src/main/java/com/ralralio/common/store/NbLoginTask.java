/*
 * Sends an nbLogin SOAP message on an AsyncTask worker thread.
 */
package com.ralralio.common.store;

import android.os.AsyncTask;

import com.ralralio.common.utility.SoapClient;
import com.ralralio.common.utility.SoapEnvelope;

import java.util.HashMap;

final class NbLoginTask extends AsyncTask<String, Integer, Void>
{
    @Override
    protected final Void doInBackground(final String... array) {
        // Expects at least three arguments: the target URL, the envelope message and the nbLogin
        // content. Any reply goes unhandled because no callback is passed.
        final String urlFor = array[0];
        final String charSequence = array[1];
        final String s = array[2];
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("", urlFor);
        final SoapEnvelope soapEnvelope = new SoapEnvelope(map);
        soapEnvelope.m_message = charSequence;
        soapEnvelope.putContent("nbLogin", s);
        new SoapClient(urlFor).send(soapEnvelope, null);
        return null;
    }
}
