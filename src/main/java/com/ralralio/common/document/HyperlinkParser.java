package com.ralralio.common.document;

import android.util.Log;

import com.ralralio.common.document.epub.EPUBLink;

final public class HyperlinkParser {
	//! Creates a link from its string form
	public static StringConvertibleLink fromString(String s) {
		// Verify string format
		int index = s.indexOf(':');
		// A colon must follow at least one character, otherwise no link is made.
		if ( index < 1 )
			return null;
		// Construct the link according to the type
		try {
			// The link type is chosen by prefix; unknown prefixes and constructor failures are
			// logged and yield null.
			if ( s.startsWith("PageLocation") )
				return new PageLocation(s);
			else if ( s.startsWith("EPUBLink") )
				return new EPUBLink(s);
			else
				Log.e("Ralralio", s+" is not a recognized link type. See Hyperlink.fromString()");
		}
		catch (Exception e) {
			Log.wtf("Ralralio", e);
		}
		return null;
	}
}
