package com.ralralio.common.document.ibk;

/**
 * A named section of the book, from startPage to endPage inclusive (zero-based global pages).
 */
public final class PageRange
{
	public int startPage;
	public int endPage;
	public String label;
}
