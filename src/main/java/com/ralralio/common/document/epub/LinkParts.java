package com.ralralio.common.document.epub;

/**
 * The pieces of an EPUBLink: the chapter file, and the fragment after '#'. isPositionPath tells that
 * the fragment is a position path ("#@path") rather than an element id.
 */
public final class LinkParts {
    public String href;
    public String fragment;
    public boolean isPositionPath;
}
