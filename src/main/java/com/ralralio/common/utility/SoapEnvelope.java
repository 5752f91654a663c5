/*
 * Holds a SOAP message as an element name, a map from child element names to values, and a map
 * from namespace prefixes to URIs. parseFrom fills the name and content from an XmlReader.
 * putContent adds entries. writeTo serialises everything as UTF-8: the namespaces are declared on
 * the Envelope, and the content elements are wrapped in the message element inside Body.
 */
package com.ralralio.common.utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SoapEnvelope implements Serializable {

	private static final long serialVersionUID = -3874685589198683037L;

	public String m_message = "";
	public HashMap m_content = new HashMap();
	
	HashMap m_namespaces = null;
	
	public SoapEnvelope() {
		m_namespaces = new HashMap();
	}	

	public SoapEnvelope(Map mm) {
		m_namespaces = new HashMap(mm);
	}
	
	/**
	 * The first element name becomes the message. The text of each later element is stored under
	 * its name, and empty text is left out. If the reader yields no first element, nothing
	 * changes.
	 */
	public final void parseFrom(XmlReader reader) {
		String m = reader.nextElementName();
		if (m != null) {
			m_message = m;
			String e = reader.nextElementName();
			while (e != null) {
				String t = reader.readText();
				if (!t.isEmpty()) m_content.put(e, t);
				
				e = reader.skipAndNextName();
			}
		} 
	}
	
	final void writeTo(OutputStream stream) throws IOException {
		// Values are XML-escaped; keys and namespace URIs are appended verbatim.
		OutputStreamWriter opw = new OutputStreamWriter(stream, "UTF-8");
		opw.append("<SOAP-ENV:Envelope SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		
		if(m_namespaces != null) {
			for (Map.Entry ns : ((Set<Map.Entry>)m_namespaces.entrySet())) {
				// An empty prefix declares the default namespace; for example, "" mapped to a URI
				// gives xmlns="URI".
				if(((String)ns.getKey()).isEmpty()) {
					opw.append(" xmlns=\"").append((CharSequence)ns.getValue()).append('"');
				} else {
					opw.append(" xmlns:").append((CharSequence)ns.getKey()).append("=\"").append((CharSequence)ns.getValue()).append('"');
				}
			}
		}
		
		opw.append("><SOAP-ENV:Body><").append(m_message).append('>');
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		for (Map.Entry e : ((Set<Map.Entry>)m_content.entrySet()) ) {
			opw.append('<').append((CharSequence)e.getKey()).append('>');
			// Dates use millisecond precision and a numeric offset such as +0000 in the default
			// time zone; every other value is written through toString.
			if(e.getValue() instanceof Date) {
				opw.append(isoFormat.format((Date)e.getValue()));
			} else {
				opw.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(((Serializable)e.getValue()).toString()));
			}			
			opw.append("</").append((CharSequence)e.getKey()).append('>');
		}
		opw.append("</").append(m_message).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		// The writer is flushed but not closed, so the caller's stream stays open.
		opw.flush();
	}
	
	public final void putContent(String name, Serializable value)
	{
		m_content.put(name, value);
	}
}
