/*
 * Resolves a fixed set of charsets once, when the class loads, and exposes them as package-level
 * constants.
 */
package com.ralralio.common.utility;

import java.nio.charset.Charset;

public final class Charsets {
	
	static final Charset latin1;
	
	static final Charset ascii;
	
	static final Charset utf8;
	
	static final Charset utf16Be;

	static final Charset utf16Le;

	static final Charset utf32Be;

	static final Charset utf32Le;
	

	static {
		latin1   = Charset.forName("ISO-8859-1");
		ascii    = Charset.forName("US-ASCII");
		utf8     = Charset.forName("UTF-8");
		utf16Be  = Charset.forName("UTF-16BE");
		utf16Le  = Charset.forName("UTF-16LE");
		// A failed UTF-32 lookup is swallowed and leaves its field null, rather than aborting
		// class initialization, so callers must null-check utf32Be and utf32Le.
		Charset x = null;
		Charset y = null;
		try {
			x = Charset.forName("UTF-32BE");
			y = Charset.forName("UTF-32LE");
		}
		catch(Exception ex) {/*ignore*/}
		utf32Be  = x;
		utf32Le  = y;
	}
	
}
