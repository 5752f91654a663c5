package com.ralralio.common.document.ibk;

import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.document.TableOfContents;
import com.ralralio.pdfengine.PDFDocument;
import com.ralralio.pdfengine.PDFObject;

import java.util.ArrayList;

/**
 * A node of a PDF outline tree: the Outlines dictionary itself or one of its items. Children are
 * the First item and its Next siblings, read on first use. The link comes from the item's A or
 * Dest entry, so the root has none.
 */
final class NamedOutlineNode implements TableOfContents, ContentsEntry
{
	final PDFDocument document;
	final String title;
	final PDFObject node;
	NamedOutlineNode children[] = null;

	NamedOutlineNode(PDFDocument document, String title, PDFObject node)
	{
		this.document = document;
		this.title = title;
		this.node = node;
	}

	@Override
	public final String getTitle2() { return title; }
	@Override
	public final String getTitle() { return title; }
	@Override
	public final ContentsEntry[] getEntries() { return getChildren(); }

	@Override
	public final Hyperlink getLink()
	{
		return PDFLink.parseLink(document, node, null);
	}

	@Override
	public final ContentsEntry[] getChildren()
	{
		if(children == null)
		{
			ArrayList<NamedOutlineNode> list = new ArrayList<NamedOutlineNode>();
			for(PDFObject item = node.dictEntry("First"); item.type == 6; item = item.dictEntry("Next"))
				list.add(new NamedOutlineNode(document, item.dictEntry("Title").toString(), item));
			children = list.toArray(new NamedOutlineNode[list.size()]);
		}
		return children;
	}
}
