/*
 * Hotspots built from the Link annotations of a PDF page. parseLinks keeps annotations whose
 * Subtype is Link, and parseLink turns each one's action or Dest entry into a page jump, embedded,
 * popup or external link, with bounds as fractions of the media box. A page jump keeps either a
 * destination name or a page index local to its source document, plus that document's index. The
 * first resolvePage call resolves the jump and caches the global page in destPage. transform makes
 * a copy with mapped bounds, and the media and popup getters return fixed defaults.
 */
package com.ralralio.common.document.ibk;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.UrlIntents;
import com.ralralio.pdfengine.PDFDocument;
import com.ralralio.pdfengine.PDFObject;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class PDFLink implements Hotspot {
    public static final Parcelable.Creator CREATOR = new PDFLinkCreator();
    
    Hyperlink.Type type;
    /**
     * -1 means not yet resolved; once resolvePage stores a value of 0 or more, later calls return
     * it directly.
     */
    int destPage;
    String target;
    /**
     * Copied from the source document's flags and passed back to loadDocument in resolvePage.
     */
    int documentIndex;
    /**
     * Page index inside the host document for direct destinations; -1 when the destination is a
     * name.
     */
    int localPage = -1;
    RectF bounds;

    PDFLink(Parcel src) {
        // The type travels as its ordinal; the field order mirrors writeToParcel.
        this.type = Hyperlink.Type.values()[src.readInt()];
        this.destPage = src.readInt();
        this.target = src.readString();
        this.documentIndex = src.readInt();
        this.localPage = src.readInt();
        this.bounds = src.readParcelable(RectF.class.getClassLoader());
    }

    /**
     * Leaves localPage at -1 and bounds null until parseLink sets them.
     */
    private PDFLink(Hyperlink.Type type) {
        this.type = type;
        this.destPage = -1;
        this.target = null;
    }

    /**
     * Type 4 destinations keep their string as target for lookup in resolvePage. Type 5
     * destinations resolve their first element to a page index now and leave target null. Any
     * other type gives no link.
     */
    private static PDFLink linkFromDest(PDFDocument document, PDFObject dest) {
        PDFLink result;
        int destType = dest.type;
        if (destType == 4) {
            // Named destination, resolved later
            result = new PDFLink(Hyperlink.Type.GOTO_PAGE);
            result.target = dest.toString();
            result.documentIndex = document.flags;
        } else if (destType == 5) {
            result = new PDFLink(Hyperlink.Type.GOTO_PAGE);
            result.localPage = document.indexOfPageObject(dest.elementAt(0));
            result.documentIndex = document.flags;
        } else
            result = null;
        return result;
    }

    /**
     * Searches a name tree recursively. Limits prune subtrees, Kids are searched in order until
     * the first hit, and a leaf's Names array is read as key/value pairs.
     */
    private static PDFObject findNamedDest(PDFObject root, String findName) {
        boolean inRange;
        PDFObject dest = null;
        // Skip subtrees whose name range does not contain the key
        PDFObject limits = root.dictEntry("Limits");
        if (limits.type == 5) {
            String minLimit = limits.elementAt(0).toString();
            String maxLimit = limits.elementAt(1).toString();
            // Plain String ordering: with limits "a" and "m", the name "k" is searched and "z"
            // skips the whole subtree.
            inRange = findName.compareTo(maxLimit) <= 0 && findName.compareTo(minLimit) >= 0;
        } else
            inRange = true;
        if (inRange) {
            PDFObject kids = root.dictEntry("Kids");
            if (kids.type == 5) {
                int count = kids.count();
                for (int i = 0; i < count; i++) {
                    PDFObject kid = kids.elementAt(i);
                    if (kid.type == 6) {
                        dest = findNamedDest(kid, findName);
                        if (dest != null)
                            break;
                    }
                }
            } else {
                PDFObject names = root.dictEntry("Names");
                if (names.type == 5) {
                    int count = names.count();
                    // Steps over key/value pairs; stopping at count - 1 avoids reading a value for
                    // an unpaired trailing key.
                    for (int i = 0; i < count - 1; i += 2)
                        if (names.elementAt(i).toString().equals(findName)) {
                            PDFObject value = names.elementAt(i + 1);
                            int valueType = value.type;
                            if (valueType == 5)
                                dest = value;
                            else if (valueType == 6)
                                dest = value.dictEntry("D");
                            // Stops at the first matching key even when its value is neither type,
                            // in which case null is returned.
                            break;
                        }
                }
            }
        }
        return dest;
    }

    /**
     * An annots entry that is not type 5 yields an empty array; non-Link annotations and links
     * that parse to null are left out.
     */
    static PDFLink[] parseLinks(PDFDocument document, PDFObject annots, float[] mediaBox) {
        ArrayList<PDFLink> result = new ArrayList<>();
        if (annots.type == 5) {
            int count = annots.count();
            for (int i = 0; i < count; i++) {
                PDFObject annot = annots.elementAt(i);
                PDFObject subtype = annot.dictEntry("Subtype");
                if (subtype.type == 4 && subtype.value.equals("Link")) {
                    PDFLink link = parseLink(document, annot, mediaBox);
                    if (link != null)
                        result.add(link);
                }
            }
        }
        return result.toArray(new PDFLink[result.size()]);
    }

    /**
     * Uses the A action when it is type 6, and otherwise the Dest entry. GoTo, URI and Launch
     * actions are handled; any other action, or a type 7 Dest, gives null.
     */
    static PDFLink parseLink(PDFDocument document, PDFObject annot, float[] mediaBox) {
        PDFLink result;
        PDFObject action = annot.dictEntry("A");
        if (action.type == 6) {
            String subtype = action.dictEntry("S").toString();
            if (subtype.equals("GoTo"))
                result = linkFromDest(document, action.dictEntry("D"));
            else {
                if (subtype.equals("URI")) {
                    String target = action.dictEntry("URI").toString();
                    // mailto and tel targets are always external, with no extension check.
                    if (target.startsWith("mailto:") || target.startsWith("tel:")) {
                        result = new PDFLink(Hyperlink.Type.EXTERNAL);
                        result.target = target;
                    } else {
                        Hyperlink.Type type;
                        // The embedded lists are checked before the popup lists, so an extension
                        // in both becomes EMBEDDED; anything unlisted is EXTERNAL.
                        String extension = FileUtils.getExtension(target);
                        if (ArrayUtils.indexOf(UrlIntents.EMBEDDED_EXTENSIONS, extension) >= 0 ||
                                ArrayUtils.indexOf(UrlIntents.EMBEDDED_EXTENSIONS_ALT, extension) >= 0)
                            type = Hyperlink.Type.EMBEDDED;
                        else if (ArrayUtils.indexOf(UrlIntents.POPUP_EXTENSIONS, extension) >= 0 ||
                                ArrayUtils.indexOf(UrlIntents.POPUP_EXTENSIONS_ALT, extension) >= 0)
                            type = Hyperlink.Type.POPUP;
                        else
                            type = Hyperlink.Type.EXTERNAL;
                        result = new PDFLink(type);
                        // Targets without "://" are paths relative to the PDF's folder; "clip.mp4"
                        // becomes a file URI in that folder.
                        if (!target.contains("://"))
                            target = Uri.fromFile(
                                    new File(document.file.getParentFile(), target)).toString();
                        result.target = target;
                    }
                } else {
                    if (subtype.equals("Launch")) {
                        // The file name comes from the F entry of the file specification, with
                        // both kinds of slash turned into the platform separator.
                        String target = action.dictEntry("F").dictEntry("F").toString().
                                replace("\\", File.separator).
                                replace('/', File.separatorChar);
                        // A leading separator marks an absolute path; anything else is resolved
                        // against the PDF's folder.
                        File outputFile = target.startsWith(File.separator) ? new File(target) :
                                new File(document.file.getParentFile(), target);
                        Hyperlink.Type type;
                        String extension = FileUtils.getExtension(target);
                        if (ArrayUtils.indexOf(UrlIntents.EMBEDDED_EXTENSIONS, extension) >= 0 ||
                                ArrayUtils.indexOf(UrlIntents.EMBEDDED_EXTENSIONS_ALT, extension) >= 0)
                            type = Hyperlink.Type.EMBEDDED;
                        else if (ArrayUtils.indexOf(UrlIntents.POPUP_EXTENSIONS, extension) >= 0 ||
                                ArrayUtils.indexOf(UrlIntents.POPUP_EXTENSIONS_ALT, extension) >= 0)
                            type = Hyperlink.Type.POPUP;
                        else
                            type = Hyperlink.Type.EXTERNAL;
                        result = new PDFLink(type);
                        result.target = Uri.fromFile(outputFile).toString();
                    } else
                        result = null;
                }
            }
        } else {
            PDFObject dest = annot.dictEntry("Dest");
            result = dest.type == 7 ? null : linkFromDest(document, dest);
        }
        // Without a media box, bounds stay null. With one, a Rect that is not type 5 leaves an
        // empty rectangle.
        if (result != null && mediaBox != null) {
            PDFObject rect = annot.dictEntry("Rect");
            RectF bounds = new RectF();
            if (rect.type == 5) {
                // Map the PDF rectangle (origin bottom-left) to page fractions with origin top-left
                float r1x = rect.elementAt(0).asFloat();
                float r1y = rect.elementAt(1).asFloat();
                float r2x = rect.elementAt(2).asFloat();
                float r2y = rect.elementAt(3).asFloat();
                float left = Math.min(r1x, r2x);
                float top = Math.min(r1y, r2y);
                float right = Math.max(r1x, r2x);
                float bottom = Math.max(r1y, r2y);
                // Example: media box [0,0,600,800] and Rect [60,700,300,760] give left 0.1, top
                // (800-760)/800 = 0.05, right 0.5, bottom (800-700)/800 = 0.125.
                float wm = mediaBox[2] - mediaBox[0];
                float hm = mediaBox[3] - mediaBox[1];
                bounds.set((left - mediaBox[0]) / wm, ((hm - bottom) + mediaBox[1]) / hm,
                        (right - mediaBox[0]) / wm, ((hm - top) + mediaBox[1]) / hm);
            }
            result.bounds = bounds;
        }
        return result;
    }

    @Override
    public final int resolvePage(IBKDocument document) {
        // Only unresolved page jumps are looked up; other links return destPage as stored, which
        // is -1 unless a parcel carried another value.
        if (this.destPage < 0 && this.type == Hyperlink.Type.GOTO_PAGE) {
            PDFDocument hostDocument = document.loadDocument(this.documentIndex);
            if (hostDocument != null) {
                // Starting at 0 means a name found in neither place lands on the host document's
                // first page and is not searched again.
                this.destPage = 0;
                String findName = this.target;
                PDFObject catalog = hostDocument.loadCatalog();
                PDFObject names = catalog.dictEntry("Names");
                PDFObject root;
                PDFObject namedDest;
                // Look the name up in the Names/Dests tree first, then in the catalog's Dests dictionary
                if (this.target == null)
                    this.destPage = this.localPage;
                else if (names.type == 6 && (root = names.dictEntry("Dests")).type == 6
                        && (namedDest = findNamedDest(root, findName)) != null && namedDest.type == 5)
                    this.destPage = hostDocument.indexOfPageObject(namedDest.elementAt(0));
                else {
                    // Reached when a name is set but the Names/Dests tree gave no type 5
                    // destination; the catalog's Dests dictionary is tried next.
                    PDFObject dests = catalog.dictEntry("Dests");
                    if (dests.type == 6) {
                        PDFObject dest = dests.dictEntry(findName);
                        int destType = dest.type;
                        if (destType == 5)
                            this.destPage = hostDocument.indexOfPageObject(dest.elementAt(0));
                        else if (destType == 6) {
                            // A dictionary value holds the destination in its D entry.
                            dest = dest.dictEntry("D");
                            if (dest.type == 5)
                                this.destPage = hostDocument.indexOfPageObject(dest.elementAt(0));
                        }
                    }
                }
                // A direct destination whose localPage is -1 skips conversion, so the next call
                // tries again.
                if (this.destPage >= 0) {
                    int targetIndex;
                    // The local page index is saved before destPage is overwritten with the global
                    // page.
                    int loadedDocument = this.destPage;
                    // The host document is found by identity in document.documents; if it is
                    // missing, -1 is passed on to toGlobalPage.
                    for (targetIndex = 0; targetIndex < document.documents.length; targetIndex++)
                        if (document.documents[targetIndex] == hostDocument)
                            break;
                    if (targetIndex == document.documents.length)
                        targetIndex = -1;
                    this.destPage = document.toGlobalPage(targetIndex, loadedDocument);
                }
            }
        }
        return this.destPage;
    }

    @Override
    public final RectF getBounds() {
        return this.bounds;
    }

    @Override
    public final Hotspot transform(Matrix matrix) {
        // An identity matrix returns this same object.
        PDFLink result = this;
        if (!matrix.isIdentity()) {
            result = new PDFLink(this.type);
            result.destPage = this.destPage;
            result.target = this.target;
            result.documentIndex = this.documentIndex;
            result.localPage = this.localPage;
            result.bounds = new RectF(this.bounds);
            matrix.mapRect(result.bounds);
        }
        return result;
    }

    @Override
    public final Hotspot.Overlay getOverlay() {
        return null;
    }

    @Override
    public final Hyperlink.Type getLinkType() {
        return this.type;
    }

    @Override
    public final Uri getUri() {
        return this.type == Hyperlink.Type.GOTO_PAGE ? null : Uri.parse(this.target);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final RectF getRect() {
        return this.bounds;
    }

    @Override
    public final boolean hasControls() {
        return true;
    }

    @Override
    public final boolean hasCloseButton() {
        return true;
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    public final boolean isAutoPlay() {
        return false;
    }

    @Override
    public final int getWidth() {
        return 0;
    }

    @Override
    public final int getHeight() {
        return 0;
    }

    @Override
    public final int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public String toString() {
        // Shows the resolved page index when known, otherwise the stored name or URI.
        return this.destPage >= 0 ? String.valueOf(this.destPage) : this.target;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeInt(this.type.ordinal());
        dest.writeInt(this.destPage);
        dest.writeString(this.target);
        dest.writeInt(this.documentIndex);
        dest.writeInt(this.localPage);
        dest.writeParcelable(this.bounds, flags);
    }
}
