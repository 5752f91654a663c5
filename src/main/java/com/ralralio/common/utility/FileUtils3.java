package com.ralralio.common.utility;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FileUtils3 {

	//Finds the closing '>' of a tag, skipping quoted values and escaped characters
	public static int findTagEnd(final String fragment, final int offset) {
		// While quote holds '\0' the scan is outside any quoted value. Only there does '>' end the
		// tag, and a quote closes only on the same character that opened it.
		final int length = fragment.length();
		char quote = '\0';
		for(int i = offset;i < length;i++) {
			final char c = fragment.charAt(i);
			if(quote == '\0' && c == '>') {
				return i;
			}
			else if(c == quote) {
				quote = '\0';
			}
			else if(quote == '\0' && (c == '"' || c == '\'')) {
				quote = c;
			}
			else if(c == '\\') {
				// A backslash skips the next character, so an escaped quote or '>' neither opens,
				// closes nor ends anything.
				++i;
			}
		}
		// -1 when no '>' is found before the end, including when a quote is left open.
		return -1;
	}

	/**
	 * Returns null when the file can't be read or the transformer yields null. The transformer
	 * sees the raw bytes before any charset detection.
	 */
	public static String readTextFile(final File file, final FileTransformer transformer) {
		byte[] bytes = FileUtils.readFileBytes(file);
		if(bytes != null && transformer != null) {
			bytes = transformer.transform(file, bytes);
		}
		if(bytes == null) {
			return null;
		}
		Pair<Charset, byte[]> parts = null;
		//Try to find the BOM in the first bytes
		final Charset[] candidates = new Charset[] { Charsets.utf8, Charsets.utf32Be, Charsets.utf32Le, Charsets.utf16Be, Charsets.utf16Le };
		for(final Charset charset : candidates) {
			// The BOM as each candidate encodes it, e.g. EF BB BF for UTF-8 or FE FF for UTF-16BE.
			// A matched BOM is dropped from the decoded text.
			final byte[] bomSignature = "\uFEFF".getBytes(charset);
			if(ByteArrays.startsWith(bytes, bomSignature)) {
				parts = new Pair<Charset, byte[]>(charset, Arrays.copyOfRange(bytes, bomSignature.length, bytes.length));
				break;
			}
		}
		//If no BOM, try to autodetect
		if(parts == null) {
			// Without a BOM, the charset comes from the XML declaration's encoding attribute, else
			// UTF-8.
			final Charset charset = detectXmlCharset(bytes);
			parts = new Pair<Charset, byte[]>(charset, bytes);
		}
		return new String(parts.second, parts.first);
	}

	/**
	 * Only bytes starting with "<?xml" are inspected. A missing piece or an unknown or malformed
	 * charset name falls back to UTF-8.
	 */
	private static Charset detectXmlCharset(final byte[] bytes) {
		try {
			final boolean isXml = ByteArrays.startsWith(bytes, "<?xml".getBytes());
			if(isXml) {
				final int headerEnd = ByteArrays.indexOf(bytes, "?>", 50);
				if(headerEnd >= 0) {
					final int encodingAttr = ByteArrays.indexOf(bytes, "encoding=", headerEnd);
					if(encodingAttr >= 0) {
						// The byte right after "encoding=" is taken as the delimiter, so either
						// quote style works, e.g. encoding="UTF-8" reads UTF-8.
						final byte delim = bytes[encodingAttr + "encoding=".length()];
						final int startIndex = encodingAttr + "encoding=".length() + 1;
						int closeIndex = -1;
						for(int i = startIndex, len = Math.min(headerEnd, bytes.length);i < len;i++) {
							if(bytes[i] == delim) {
								closeIndex = i;
								break;
							}
						}
						if(closeIndex >= 0) {
							return Charset.forName(new String(Arrays.copyOfRange(bytes, startIndex, closeIndex), Charsets.ascii));
						}
					}
				}
			}
		}
		catch(IllegalCharsetNameException ex) {/*ignore*/}
		catch(UnsupportedCharsetException ex) {/*ignore*/}
		return Charsets.utf8;
	}

	/**
	 * Returns null on any failure, which is logged, or when the transformer yields nothing. With a
	 * transformer the whole file is held in memory.
	 */
	public static Document parseXml(final File file, final boolean isNamespaceAware, final FileTransformer transformer) {
		Document result = null;
		InputStream input = null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(isNamespaceAware);
			if(transformer != null) {
				final byte[] buffer = FileUtils.readFileBytes(file);
				if(buffer != null) {
					final byte[] transformed = transformer.transform(file, buffer);
					if(transformed != null) {
						input = new ByteArrayInputStream(transformed);
					}
				}
			}
			else {
				input = new FileInputStream(file);
				input = new BufferedInputStream(input);
			}
			if(input != null) {
				final DocumentBuilder builder = factory.newDocumentBuilder();
				result = builder.parse(input);
			}
		}
		catch(Exception ex) {
			Log.wtf("Ralralio",ex);
		}
		finally {
			// Runs after success and after failure alike.
			FileUtils.closeQuietly(input);
		}
		return result;
	}

	/**
	 * Checks direct children only, and the first match wins. When getLocalName() is null, as for
	 * nodes parsed without namespace awareness, the node name is compared.
	 */
	public static Element findChildElement(final Element parent, final String childName) {
		Node n = parent.getFirstChild();
		while(n != null) {
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				final String name = n.getLocalName();
				if(childName.equals(name) || name == null && childName.equals(n.getNodeName())) {
					return (Element)n;
				}
			}
			n = n.getNextSibling();
		}
		return null;
	}

}
