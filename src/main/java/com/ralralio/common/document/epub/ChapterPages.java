/*
 * Serves pagination data and renderable HTML for one chapter file in a book directory. Page starts
 * are stored as one semicolon-separated string in SharedPreferences, under a key built by
 * EpubPaginator.getPaginationKey from the file name and settings. loadPaginationData reads that
 * string and caches it, and getPageToken, getPageCount and findPageIndex all read through it. A
 * position is a comma-separated path of child indices: getPagePathForId builds one for an element
 * id, and comparePagePositions orders two of them. buildPageHtml merges the chapter's linked
 * stylesheets into a cached style, rewrites text-align and line-height in it, and wraps the body
 * in a multi-column div sized from settings.
 */
package com.ralralio.common.document.epub;

import android.content.SharedPreferences;
import android.util.Log;

import com.ralralio.common.Ralralio;
import com.ralralio.common.utility.FileTransformer;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.FontFaces;
import com.ralralio.common.utility.ValueParser;
import com.ralralio.common.utility.XmlReader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ChapterPages {
    /**
     * The caller fills these public fields before use: getFile needs directory and fileName,
     * loadPaginationData needs preferences and settings, and noPagination short-circuits
     * pagination to a single page.
     */
    public SharedPreferences preferences;
    public String fileName;
    public File directory;
    public ReaderSettings settings;
    public boolean noPagination;
    public FileTransformer decoder;
    public HighlightSet state = new HighlightSet();

    /**
     * cachedKey and cachedPages hold the last preference lookup; cachedStyle holds the merged
     * stylesheet text and cachedZoom the lineSpacing it was built for.
     */
    String cachedKey;
    String cachedPages;
    String cachedStyle;
    float cachedZoom;
    String language;

    ChapterPages() {
    }

    public final File getFile() {
        return new File(directory, fileName);
    }

    /**
     * Both paths are made canonical, so ".." segments and links are resolved before the prefix
     * test; the trailing separator stops a sibling such as "/book2" from passing for base "/book".
     * With no directory the base is the working directory, and an IOException rejects the file.
     */
    private boolean isInsideBook(final File target) {
        try {
            final File base = (directory != null ? directory : new File("")).getCanonicalFile();
            final String basePath = base.getPath();
            final String path = target.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    public final String getPageToken(final int index) {

        // Page 0 always starts at the beginning of the chapter, so it needs no stored data and
        // gives an empty token.
        if (index == 0) {
            return "";
        }
        String data = loadPaginationData();

        if (data != null) {
            // StringUtils.split drops empty tokens, while getPageCount counts separators, so the
            // two agree only while no stored token is empty.
            String[] tokens = StringUtils.split(data, ';');
            if (index >= 0 && index < tokens.length) {
                return tokens[index];
            }
        }
        return null;
    }

    /**
     * Compares component by component as integers, with unparsable parts read as 0; if one path is
     * a prefix of the other, the shorter one sorts first. Example: "2,5" against "2,10" gives -1
     * because 5 < 10, and "3" against "3,0" gives -1 by length.
     */
    public static int comparePagePositions(String position, String pageStart) {
        String[] p1 = StringUtils.split(position, ',');
        String[] p2 = StringUtils.split(pageStart, ',');
        final int len = Math.min(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            final int pi1 = ValueParser.parseIntOrDefault(p1[i], 0);
            final int pi2 = ValueParser.parseIntOrDefault(p2[i], 0);
            if (pi1 < pi2) {
                return -1;
            }
            if (pi1 > pi2) {
                return 1;
            }
        }

        return p1.length < p2.length ? -1 : (p1.length > p2.length ? 1 : 0);
    }

    /**
     * Called with the parser just past a start tag, and reads up to that element's matching end
     * tag. Each child node takes one index: an element, a comment, or a run of adjacent text,
     * whitespace and entity tokens counted once. Other token types are not counted. Example: the
     * children text, <p>, <div id="x"> give "x" the path "2", and a match found inside the div's
     * second child gives "2,1".
     */
    private String findIdPath(XmlPullParser parser, String id) throws IOException, XmlPullParserException {

        int type = parser.nextToken();
        int index = 0;
        boolean prevText = false;

        while (type != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {

            if (type == XmlPullParser.START_TAG) {
                final String attr = parser.getAttributeValue(null, "id");
                if (id.equals(attr)) {
                    return String.valueOf(index);
                }

                // The recursive call consumes the child element through its end tag, so on return
                // this loop continues with the next sibling.
                final String str = findIdPath(parser, id);
                if (str != null) {
                    return String.valueOf(index) + "," + str;
                }
                ++index;
                prevText = false;
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.IGNORABLE_WHITESPACE || type == XmlPullParser.ENTITY_REF) {
                if (!prevText) {
                    ++index;
                }
                prevText = true;
            } else if (type == XmlPullParser.COMMENT) {
                ++index;
                prevText = false;
            }

            type = parser.nextToken();
        }

        return null;
    }

    /**
     * Paths are relative to the children of body. The method gives null when the file can't be
     * opened, has no html/body, lacks the id, or fails to parse; parse failures are also logged.
     */
    public final String getPagePathForId(String id) {

        XmlReader reader = XmlReader.fromFile(getFile(), false, decoder);
        if (reader != null && reader.seekElement("html", true) && reader.seekElement("body", true)) {
            try {
                final String path = findIdPath(reader.parser, id);
                return path;
            } catch (Exception ex) {
                Log.wtf("Ralralio", ex);
            }
        }
        return null;
    }

    // Replaces every value of the named CSS property with the rewriter's result, where it gives one.
    private static void rewriteCssProperty(StringBuilder sb, final String name, final UrlTransformer rewriter) {
        // The search is for plain text, so a longer property name that ends in the name is also
        // matched. One that continues past it is skipped, because no colon follows.
        int start = sb.indexOf(name, 0);

        while (start >= 0) {

            start += name.length();

            while (start < sb.length() && Character.isWhitespace(sb.charAt(start))) {
                ++start;
            }

            if (start < sb.length() && sb.charAt(start) == ':') {
                ++start;
                int end = start;
                while (end < sb.length()) {
                    final char c = sb.charAt(end);
                    if (c == ';' || c == '}') {
                        break;
                    }
                    ++end;
                }

                // A value with no closing ';' or '}' before the end is left as is, and the scan
                // then stops.
                if (end < sb.length()) {
                    String value = sb.substring(start, end).trim();
                    value = rewriter.transform(value);
                    if (value != null) {
                        // The replaced range includes the whitespace around the value. Example:
                        // "text-align:  left ;" becomes "text-align:inherit;". Adding one puts the
                        // scan just past the terminator.
                        sb.replace(start, end, value);
                        end = start + value.length() + 1;
                    } else {
                        ++end;
                    }
                }
                start = end;
            }

            if (start >= sb.length()) {
                break;
            }

            start = sb.indexOf(name, start);
        }
    }

    /**
     * Returns null only when the chapter file can't be read. The header, bodyStyle and bodyAttr
     * arguments are inserted as given, with null treated as empty.
     */
    public final String buildPageHtml(String header, String bodyStyle, String bodyAttr) {

        final File file = getFile();
        final File folder = file.getParentFile();
        String content;

        if (decoder != null) {
            // The read holds the decoder's lock, as the stylesheet decoding below does, so all use
            // of one decoder is serialized.
            synchronized (decoder) {
                content = FileUtils.readTextFile(file, decoder);
            }
        } else {
            content = FileUtils.readTextFile(file, null);
        }

        if (content == null) {
            return null;
        }

        synchronized (this) {
            // The merged style is built once per instance and rebuilt only when lineSpacing
            // changes. The lock on this keeps two concurrent builds from interleaving their writes
            // to cachedStyle and cachedZoom.
            if (cachedStyle == null || Math.abs(cachedZoom - settings.lineSpacing) > 0.000001F) {
                cachedZoom = settings.lineSpacing;

                StringBuilder buffer = new StringBuilder();
                XmlReader xml = XmlReader.fromString(content, false);
                if (xml != null && xml.seekElement("html", false) && xml.seekElement("head", false)) {
                    while (xml.seekElement("link", true)) {
                        final String rel = xml.getAttributeValue("rel");
                        if (rel.equals("stylesheet")) {
                            final String href = xml.getAttributeValue("href");
                            final String type = xml.getAttributeValue("type");
                            // Each linked CSS file is resolved against the chapter's folder and
                            // read only if it lies inside the book directory. It is decoded under
                            // the decoder's lock, and NUL characters are removed before it is
                            // appended.
                            if (!href.isEmpty() && type.equals("text/css")) {
                                final File sheetFile = new File(folder, href);
                                FileTransformer decoder = this.decoder;
                                byte[] bytes = isInsideBook(sheetFile) ? FileUtils.readFileBytes(sheetFile) : null;
                                if (bytes != null && decoder != null) {
                                    synchronized (decoder) {
                                        bytes = decoder.transform(sheetFile, bytes);
                                    }
                                }

                                String css = null;
                                if (bytes != null) {
                                    css = new String(bytes);
                                }

                                if (css != null) {
                                    buffer.append(css.replace("\0", ""));
                                }
                            }
                        }
                        // The reader moves past each link element, whether or not it was used,
                        // before the next search.
                        xml.skipElement();
                    }
                }

                rewriteCssProperty(buffer, "text-align", new TextAlignRewriter(this));
                // Line heights are rescaled only when spacing differs from 1.0. Example: with
                // spacing 1.5, "1.2em" becomes "1.5em".
                if (Math.abs(settings.lineSpacing - 1.0) > 0.000001F) {
                    float currentLineHeight = settings.lineSpacing;
                    rewriteCssProperty(buffer, "line-height", new LineHeightRewriter(this, currentLineHeight));
                }

                buffer.append('\n');

                cachedStyle = buffer.toString();
            }
        }

        String hyphenStyle = "";
        if (settings.autoHyphenate) {
            hyphenStyle = "body {-webkit-hyphens:auto; hyphens:auto;";
            if (language != null && language.length() > 0) {
                // %<s reuses the previous argument, so the one language value fills all four
                // locale properties.
                hyphenStyle += String.format(Locale.US, " -webkit-hyphenate-locale:'%s'; -webkit-locale:'%<s'; hyphenate-locale:'%<s'; locale:'%<s';", language);
            }
            hyphenStyle += "}\n";
        }

        float density = Ralralio.getInstance().getResources().getDisplayMetrics().density;
        // Pixel settings are divided by display density to get CSS pixels. Example: density 2.0
        // turns a 1080 px viewport width into 540.
        int margin = Math.round(settings.getHorizontalMarginPx() / density);
        int vmargin = Math.round(settings.getVerticalMarginPx() / density);
        int viewportWidth = Math.round(settings.viewportWidth / density);
        int viewportHeight = Math.round(settings.viewportHeight / density);

        String htmlPrefix = "";
        // Any text before "<html", such as an XML declaration or doctype, is kept in front of the
        // rebuilt document.
        int headStart = content.indexOf("<html");
        if (headStart >= 0) {
            htmlPrefix = content.substring(0, headStart);
        }

        // Only the inner body markup is kept, starting one character past the tag end found by
        // findTagEnd. Without a body tag or a later "</body>", the whole file text is inserted.
        int bodyStart = content.indexOf("<body");
        if (bodyStart >= 0) {
            bodyStart += 5;
            bodyStart = FileUtils.findTagEnd(content, bodyStart);
            if (bodyStart > 0) {
                int bodyEnd = content.lastIndexOf("</body>");
                if (bodyEnd > bodyStart) {
                    content = content.substring(bodyStart + 1, bodyEnd);
                }
            }
        }

        if (header == null) {
            header = "";
        }

        if (bodyStyle == null) {
            bodyStyle = "";
        }

        if (bodyAttr == null) {
            bodyAttr = "";
        }

        // Each CSS column is one viewport wide, so a column acts as a page. Example: with width
        // 540 and margin 16, the column gap is 32px and the div width is 508px; with spacing 1.5,
        // p, td and li get line-height 1.8em.
        String html = new StringBuilder(2048).append(htmlPrefix).
            append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>").
            append("<style type=\"text/css\">\n").
            append(cachedStyle).
            append(FontFaces.getFontFaceCss(settings.fontFace)).
            append(String.format(Locale.US, "p, td, li { line-height:%.1fem; }\n", 1.2 * settings.lineSpacing)).
            append(hyphenStyle).
            append("</style>").
            append(header).
            append("</head><body style=\"margin:0;padding:0;").
            append(String.format(Locale.US, "font-family:'%s';font-size:%.1fpt;", settings.fontFace, settings.fontSize)).
            append(bodyStyle).
            append("\" ").
            append(bodyAttr).
            append(">\n").
            append("<div id=\"nb_body\" style=\"-webkit-column-width:").
            append(viewportWidth).
            append("px; -webkit-column-gap:").
            append(2 * margin).
            append("px; padding:").
            append(vmargin).
            append("px ").
            append(margin).
            append("px; width:").
            append(viewportWidth - 2 * margin).
            append("px; height:").
            append(viewportHeight - 2 * vmargin).
            append("px\">").
            append(content).
            append("</div></body></html>").
            toString();

        return html;
    }

    /**
     * Gives -1 when no pagination has been stored yet. Otherwise it counts separators plus one, so
     * "a;b;c" gives 3.
     */
    public final int getPageCount() {
        if (noPagination) {
            return 1;
        }
        final String data = loadPaginationData();
        return data != null ? StringUtils.countMatches(data, ";") + 1 : -1;
    }

    /**
     * Token i+1 is where page i+1 starts, so the result is the first page whose next page starts
     * after the position. Example: with tokens "0", "3", "7", position "4,2" passes "3" but
     * precedes "7", giving 1. Empty data gives 0 and missing data gives -1.
     */
    public final int findPageIndex(final String position) {

        final String data = loadPaginationData();
        if (data == null) {
            return -1;
        }

        final String[] tokens = StringUtils.split(data, ';');
        for (int i = 0; i < tokens.length - 1; i++) {
            final String pageStart = tokens[i + 1];
            final int cmp = ChapterPages.comparePagePositions(position, pageStart);
            if (cmp < 0) {
                return i;
            }
        }

        return Math.max(tokens.length - 1, 0);
    }

    public final String loadPaginationData() {

        if (noPagination) {
            // This empty result is returned without caching.
            return "";
        }

        String key = EpubPaginator.getPaginationKey(fileName, settings);

        // A missing preference leaves cachedPages null, so later calls read the preference again
        // until data appears or the key changes.
        if (cachedPages != null && cachedKey != null && cachedKey.equals(key)) {
            return cachedPages;
        }

        cachedKey = key;
        cachedPages = preferences.getString(key, null);

        return cachedPages;
    }
}
