/*
 * Plain holder that pairs a page number, page name and destination name with the IBKDocument that
 * owns it.
 */
package com.ralralio.common.document.ibk;

final class PageLinkEntry {
    final IBKDocument document;

    public int pageNumber;
    public String pageName;
    public String destName;

    PageLinkEntry(IBKDocument owner) {
        this.document = owner;
    }
}
