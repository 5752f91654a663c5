/*
 * Describes one table of contents node: a title, a link target and nested child entries.
 */
package com.ralralio.common.document;

public interface ContentsEntry {
	String getTitle();
	Hyperlink getLink();
	ContentsEntry[] getChildren();
}
