package com.ralralio.common.document.epub;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a chapter's highlights in the book preferences as "hili<index>" (space-joined), stamps
 * "hlmt<index>" and ModifTime. An empty list removes the key.
 */
final class HighlightPrefsSaver implements HighlightListener {
    final EpubDocument document;
    final int index;

    HighlightPrefsSaver(EpubDocument document, int index) {
        this.document = document;
        this.index = index;
    }

    @Override
    public final void onHighlightsChanged(String[] highlights) {
        final long now = System.currentTimeMillis();
        final String key = EpubDocument.SPINE_ITEM_STATE_KEY_PREFIX + String.valueOf(index);
        if (highlights != null && highlights.length > 0)
            document.bookPreferences.edit().putString(key, StringUtils.join(highlights, ' '))
                .putLong("hlmt" + String.valueOf(index), now).putLong("ModifTime", now).commit();
        else
            document.bookPreferences.edit().remove(key)
                .putLong("hlmt" + String.valueOf(index), now).putLong("ModifTime", now).commit();
    }
}
