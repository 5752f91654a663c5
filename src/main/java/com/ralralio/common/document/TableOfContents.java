/*
 * Exposes a document outline as a title from getTitle2 plus its top-level entries.
 */
package com.ralralio.common.document;

public interface TableOfContents {
	String getTitle2();
	ContentsEntry[] getEntries();
}
