package com.ralralio.common.document.epub;

/**
 * Told the whole highlight list of a chapter each time it changes.
 */
public interface HighlightListener {

    void onHighlightsChanged(String[] highlights);
}
