/*
 * Scales em and ex line-height values by the reader's line spacing; ChapterPages.buildPageHtml
 * applies it to stylesheet text through rewriteCssProperty.
 */
package com.ralralio.common.document.epub;

import com.ralralio.common.utility.ValueParser;

import java.util.Locale;

final class LineHeightRewriter implements UrlTransformer {
    final float lineHeight;
    final ChapterPages chapter;

    LineHeightRewriter(final ChapterPages argChapter, float lh) {
        this.chapter = argChapter;
        this.lineHeight = lh;
    }

    /**
     * The leading digits and dots form the number, and only an em or ex unit after them is
     * rescaled by lineHeight/1.2. Example: "1.2em" with spacing 1.5 gives "1.5em". Any other value
     * gives null and is left unchanged.
     */
    @Override
    public final String transform(String value) {
        int end = 0;
        while (end < value.length()) {
            final char c = value.charAt(end);
            if (c != '.' && (c < '0' || c > '9')) {
                break;
            }
            ++end;
        }
        if (end > 0 && end < value.length()) {
            final String number = value.substring(0, end);
            final String unit = value.substring(end, value.length()).trim();
            if (unit.equals("em") || unit.equals("ex")) {
                float num = ValueParser.parseFloatOrZero(number);
                num *= lineHeight / 1.2F;
                return String.format(Locale.US, "%.1f%s", num, unit);
            }
        }

        return null;
    }
}
