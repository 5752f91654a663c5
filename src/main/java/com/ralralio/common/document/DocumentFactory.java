/*
 * Chooses a document implementation for a bundle folder by checking which marker XML file it
 * contains, then builds it. Any construction error is logged, and the caller gets null.
 */
package com.ralralio.common.document;

import android.util.Log;

import com.ralralio.common.document.Document.Format;
import com.ralralio.common.document.epub.EpubDocument;
import com.ralralio.common.document.html.HtmlDocument;
import com.ralralio.common.document.ibk.IBKDocument;

import java.io.File;

final public class DocumentFactory {
	static public int getIbkCode(Document document) {
		// Returns -1 for any document that is not an IBKDocument.
		return (document instanceof IBKDocument) ? ((IBKDocument)document).forcedOrientation : -1;
	}

	static public Format detectFormat(File bundle) {
		// HTML is checked first, then EPUB, then IBK, so a folder with several marker files opens
		// in the first format found in that order.
		if ( new File(bundle, "HTMLcontent.xml").exists() )
			return Format.HTML;
		if ( new File(bundle, "EPUBcontent.xml").exists() )
			return Format.EPUB;
		else if ( new File(bundle, "content.xml").exists() )
			return Format.IBK;
		else
			return Format.UNKNOWN;
	}

	public static Document openDocument(File bundle) {
		try {
			Format format = DocumentFactory.detectFormat(bundle);
			if ( format == Format.IBK ) {
				return new IBKDocument(bundle);
			}
			else if ( format == Format.EPUB ) {
				return new EpubDocument(bundle);
			}
			else if ( format == Format.HTML ) {
				return new HtmlDocument(bundle);
			}
		}
		catch (Exception e) {
			Log.wtf("Ralralio", e);
		}
		// Null covers both an unknown format and a bundle whose constructor threw.
		return null;
	}
}
