package com.ralralio.common.document.ibk;

import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.TableOfContents;

/**
 * Outline made of the content.xml shortcuts, followed by the PDF outline as one more entry when
 * there is one.
 */
final class ManualOutlineNode implements TableOfContents
{
	final String title;
	final LinkOutlineItem shortcuts[];
	final NamedOutlineNode pdfOutline;

	ManualOutlineNode(String title, LinkOutlineItem shortcuts[], NamedOutlineNode pdfOutline)
	{
		this.title = title;
		this.shortcuts = shortcuts;
		this.pdfOutline = pdfOutline;
	}

	@Override
	public final String getTitle2() { return title; }

	@Override
	public final ContentsEntry[] getEntries()
	{
		final ContentsEntry entries[] = new ContentsEntry[shortcuts.length + (pdfOutline != null ? 1 : 0)];
		System.arraycopy(shortcuts, 0, entries, 0, shortcuts.length);
		if(pdfOutline != null)
			entries[shortcuts.length] = pdfOutline;
		return entries;
	}
}
