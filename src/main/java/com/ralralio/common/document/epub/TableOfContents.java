package com.ralralio.common.document.epub;

import com.ralralio.common.document.ContentsEntry;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.utility.XmlReader;

import java.io.File;
import java.util.ArrayList;

/**
 * The NCX table of contents. The root carries docTitle and the navMap points as entries; each nav
 * point is a node with its label, a link to its content src and its nested points.
 */
final class TableOfContents implements com.ralralio.common.document.TableOfContents, ContentsEntry {
    String title;
    EPUBLink link;
    TableOfContents[] children;

    /**
     * Null when the file cannot be read or has no ncx element. Content paths are resolved against
     * packageDir, the folder of the package file (null for the book folder), like spine items.
     */
    static TableOfContents parse(File tocFile, ResourceDecryptor decoder, String packageDir) {
        XmlReader reader = XmlReader.fromFile(tocFile, true, decoder);
        if (reader == null || !reader.seekElement("ncx", false))
            return null;
        TableOfContents root = new TableOfContents();
        root.title = "";
        ArrayList<TableOfContents> points = new ArrayList<TableOfContents>();
        String elementName = reader.nextElementName();
        while (elementName != null) {
            if (elementName.equals("docTitle")) {
                if (reader.seekElement("text", false)) {
                    root.title = reader.readText().trim();
                    reader.skipElement();
                }
            }
            else if (elementName.equals("navMap")) {
                for (String name = reader.nextElementName(); name != null; name = reader.skipAndNextName())
                    if (name.equals("navPoint"))
                        points.add(readNavPoint(reader, packageDir));
            }
            elementName = reader.skipAndNextName();
        }
        root.children = points.toArray(new TableOfContents[points.size()]);
        return root;
    }

    /**
     * Reads the nav point the reader is on, through its end tag.
     */
    private static TableOfContents readNavPoint(XmlReader reader, String packageDir) {
        TableOfContents point = new TableOfContents();
        point.title = "";
        ArrayList<TableOfContents> points = new ArrayList<TableOfContents>();
        String elementName = reader.nextElementName();
        while (elementName != null) {
            if (elementName.equals("navLabel")) {
                if (reader.seekElement("text", false)) {
                    point.title = reader.readText().trim();
                    reader.skipElement();
                }
            }
            else if (elementName.equals("content")) {
                String src = reader.getAttributeValue("src");
                int hash = src.indexOf('#');
                String path = new File(packageDir, hash >= 0 ? src.substring(0, hash) : src).getPath();
                point.link = new EPUBLink(hash >= 0 ? path + src.substring(hash) : path);
            }
            else if (elementName.equals("navPoint"))
                points.add(readNavPoint(reader, packageDir));
            elementName = reader.skipAndNextName();
        }
        point.children = points.toArray(new TableOfContents[points.size()]);
        return point;
    }

    @Override
    public final String getTitle2() {
        return title;
    }

    @Override
    public final ContentsEntry[] getEntries() {
        return children;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final Hyperlink getLink() {
        return link;
    }

    @Override
    public final ContentsEntry[] getChildren() {
        return children;
    }
}
