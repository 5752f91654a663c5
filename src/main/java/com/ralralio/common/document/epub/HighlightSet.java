package com.ralralio.common.document.epub;

import com.ralralio.common.utility.ValueParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The highlights of one chapter, each "start;end" with comma-separated positions, kept sorted by
 * start and without overlaps by the code that edits the list.
 */
public final class HighlightSet {
    public ArrayList<String> highlights;
    public HighlightListener listener;

    public HighlightSet() {
        highlights = new ArrayList<String>();
    }

    public HighlightSet(String[] values) {
        highlights = new ArrayList<String>(Arrays.asList(values));
    }

    /**
     * Replaces the list, null meaning none, and tells the listener.
     */
    public final void setHighlights(String[] values) {
        highlights = values != null ? new ArrayList<String>(Arrays.asList(values)) : new ArrayList<String>();
        if (listener != null)
            listener.onHighlightsChanged(getHighlights());
    }

    public final String[] getHighlights() {
        return highlights.toArray(new String[highlights.size()]);
    }

    /**
     * Null unless the text holds exactly one ';'. Example: "2,0,5;2,1,3" gives [2,0,5] and [2,1,3].
     */
    public final HighlightRange parseRange(String range) {
        String[] ends = StringUtils.splitPreserveAllTokens(range, ';');
        if (ends.length != 2)
            return null;
        HighlightRange result = new HighlightRange();
        result.startPoints = parsePoints(ends[0]);
        result.endPoints = parsePoints(ends[1]);
        return result;
    }

    private static int[] parsePoints(String position) {
        String[] parts = StringUtils.split(position, ',');
        int[] points = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            points[i] = ValueParser.parseIntOrDefault(parts[i], 0);
        return points;
    }

    /**
     * Compares number by number; when one is a prefix of the other the shorter comes first.
     */
    public static int compareInts(int[] a, int[] b) {
        final int len = Math.min(a.length, b.length);
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        }
        return a.length < b.length ? -1 : (a.length > b.length ? 1 : 0);
    }

    /**
     * The range from the start of first to the end of second.
     */
    public static String joinRanges(String first, String second) {
        return first.substring(0, first.indexOf(';')) + second.substring(second.indexOf(';'));
    }
}
