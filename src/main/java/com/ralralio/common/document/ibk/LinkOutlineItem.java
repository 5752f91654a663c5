/*
 * Wraps a title and a hyperlink as a leaf entry of a contents tree.
 */
package com.ralralio.common.document.ibk;

import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Hyperlink;

/**
 * A shortcut from content.xml: a titled link without children.
 */
final class LinkOutlineItem implements ContentsEntry
{
	final String title;
	final Hyperlink link;

	LinkOutlineItem(String title, Hyperlink link)
	{
		this.title = title;
		this.link = link;
	}

	@Override
	public final String getTitle() { return title; }
	@Override
	public final Hyperlink getLink() { return link; }
	/**
	 * Returns a new empty array on every call, so a shortcut never has children to expand.
	 */
	@Override
	public final ContentsEntry[] getChildren() { return new ContentsEntry[0]; }
}
