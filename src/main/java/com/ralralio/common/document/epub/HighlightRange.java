package com.ralralio.common.document.epub;

/**
 * A highlight "start;end" parsed into the two positions, each a path of child indexes ending with
 * a character offset.
 */
public final class HighlightRange {
    public int[] startPoints;
    public int[] endPoints;
}
