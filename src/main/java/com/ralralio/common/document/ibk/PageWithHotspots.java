package com.ralralio.common.document.ibk;

import android.graphics.RectF;

import com.ralralio.common.document.Hotspot;
import com.ralralio.pdfengine.PDFDocument;
import com.ralralio.pdfengine.PDFObject;
import com.ralralio.pdfengine.PDFPage;

import org.apache.commons.lang3.ArrayUtils;

/**
 * A PDF page of an IBK book with its global index, display colours and bookmark state. Its
 * hotspots are the ones from content.xml followed by the link annotations of the PDF page, unless
 * content.xml overrides the PDF links for the page.
 */
public final class PageWithHotspots extends PDFPage {
    public int index;
    public boolean hidden; // bookmarked
    public int objectNumber; // background colour
    public int zoom; // hotspot colour
    public int rotation; // search highlight colour
    final Hotspot[] bookHotspots;
    final boolean pdfLinksOverridden;
    Hotspot[] hotspots = null;

    public PageWithHotspots(int page, int bgColor, Hotspot[] hotspots, int hsColor, int srColor, boolean hsEnabled, boolean bookmarked) {
        this.index = page;
        this.objectNumber = bgColor;
        this.bookHotspots = hotspots != null ? hotspots : new Hotspot[0];
        this.zoom = hsColor;
        this.rotation = srColor;
        this.pdfLinksOverridden = hsEnabled;
        this.hidden = bookmarked;
    }

    public final Hotspot[] getHotspots() {
        if (hotspots == null) {
            Hotspot[] result = new Hotspot[bookHotspots.length];
            System.arraycopy(bookHotspots, 0, result, 0, result.length);
            PDFDocument document = getDocument();
            if (!pdfLinksOverridden && document != null) {
                PDFObject annots = new PDFObject(getPageDict(nativePtr)).dictEntry("Annots");
                result = (Hotspot[]) ArrayUtils.addAll(result, PDFLink.parseLinks(document, annots, getCropBox()));
            }
            hotspots = result;
        }
        return hotspots;
    }

    public final RectF getPageRect() {
        return getCropRect();
    }
}
