/*
 * Parses one request in the constructor: the request line, then header lines read as Latin-1 up to
 * the blank line that ends them; the body is not read. A missing request line or one with fewer
 * than two parts throws IOException.
 */
package com.ralralio.common.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request read by NanoHTTPD: the method (null when unknown), the decoded path without its
 * query, and the headers with lower-case names.
 */
public final class HttpSession {

	private NanoHTTPD.Method method;
	private String uri;
	private final Map<String, String> headers = new HashMap<String, String>();

	HttpSession(InputStream inputStream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.latin1));
		String line = reader.readLine();
		if (line == null) {
			throw new IOException("no request");
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			throw new IOException("bad request line: " + line);
		}
		try {
			// An unknown verb leaves the method null instead of failing the request.
			method = NanoHTTPD.Method.valueOf(parts[0]);
		} catch (IllegalArgumentException e) {
			method = null;
		}
		String path = parts[1];
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		// '+' is escaped first because URLDecoder turns it into a space; "/a+b%20c" decodes to
		// "/a+b c".
		uri = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Lines without a colon after a name are skipped; a repeated header keeps its last
				// value.
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
	}

	public NanoHTTPD.Method getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
