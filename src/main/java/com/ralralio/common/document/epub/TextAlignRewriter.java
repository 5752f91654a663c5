/*
 * Turns text-align values justify and left into inherit, so alignment comes from the enclosing
 * style; other values give null and stay unchanged.
 */
package com.ralralio.common.document.epub;

final class TextAlignRewriter implements UrlTransformer {
    final ChapterPages chapter;

    TextAlignRewriter(final ChapterPages argChapter) {
        this.chapter = argChapter;
    }

    @Override
    public final String transform(String value) {
        if (value.equals("justify") || value.equals("left")) {
            return "inherit";
        }
        return null;
    }
}
