/*
 * Hotspots read from the hotspot elements of an IBK page layout. parseHotspots builds one per
 * hotspot element, sorts them by descending z_index and stores the array under the page index.
 * Each hotspot is a page jump, external link, embedded resource or popup, and may carry overlay,
 * popup and media options in helper objects. The getters fall back to defaults when a helper is
 * absent. transform returns a mapped copy, and parcelling writes the fields in the order the
 * Parcel constructor reads them.
 */
package com.ralralio.common.document.ibk;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.ralralio.common.document.Hotspot;
import com.ralralio.common.document.Hyperlink;
import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.utility.ValueParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IBKHotspot implements Hotspot {
    /**
     * Group 1 is the scheme, or null when the string starts with a bare colon. "mailto:x" matches
     * with "mailto", while "pages/a.html" does not match and is treated as a file path.
     */
    static final Pattern SCHEME_PATTERN = Pattern.compile("([a-zA-Z][a-zA-Z0-9.+-]*)?:.*");

    public static final Parcelable.Creator<Hotspot> CREATOR = new HotspotCreator();

    Hyperlink.Type type;
    String target;
    RectF bounds;
    /**
     * parseFloatOrZero gives 0 when z_index is absent; higher values are placed first by
     * ZIndexComparator.
     */
    float zIndex;
    IBKHotspot$ExtendedOverlay overlay;
    IBKHotspot$PopupAttributes popup;
    IBKHotspot$MediaPlayerAttributes mediaPlayer;
    public String hotspotId;

    IBKHotspot() {
    }

    IBKHotspot(Parcel src) {
        // The type travels as its ordinal, so reordering Hyperlink.Type constants breaks parcels
        // written earlier.
        this.type = Hyperlink.Type.values()[src.readInt()];
        this.target = src.readString();
        this.bounds = src.readParcelable(RectF.class.getClassLoader());
        this.zIndex = src.readFloat();
        // A helper object written as null is read back as null, keeping the absent-option defaults
        // in the getters.
        this.overlay = src.readParcelable(IBKHotspot$ExtendedOverlay.class.getClassLoader());
        this.popup = src.readParcelable(IBKHotspot$PopupAttributes.class.getClassLoader());
        this.mediaPlayer = src.readParcelable(IBKHotspot$MediaPlayerAttributes.class.getClassLoader());
        this.hotspotId = src.readString();
    }

    /**
     * Returns null when the coordinates attribute does not give a rectangle; parseHotspots drops
     * such hotspots.
     */
    private static IBKHotspot parseHotspot(XmlReader reader, float pageWidth, float pageHeight,
                                           File documentPath) {
        IBKHotspot result;
        RectF bounds = ValueParser.parseRect(reader.getAttributeValue("coordinates"),
                pageWidth, pageHeight);
        if (bounds == null)
            result = null;
        else {
            result = new IBKHotspot();
            result.hotspotId = reader.getAttributeValue("id");
            result.bounds = bounds;
            result.zIndex = ValueParser.parseFloatOrZero(reader.getAttributeValue("z_index"));
            String overlayPath = reader.getAttributeValue("overlay");
            if (!overlayPath.isEmpty()) {
                // The overlay path is resolved against the document directory and stored as an
                // absolute path.
                result.overlay = new IBKHotspot$ExtendedOverlay(new File(documentPath, overlayPath).getAbsolutePath());
                // Overlay sizing: 2 keeps the size, 1 keeps the ratio, 0 scales freely
                if (reader.getAttributeValue("keep_overlay_size").equals("yes"))
                    result.overlay.sizeMode = 2;
                else if (reader.getAttributeValue("keep_overlay_ratio").equals("yes"))
                    result.overlay.sizeMode = 1;
                else
                    result.overlay.sizeMode = 0;
            }
            String hotspotType = reader.getAttributeValue("type");
            // The path is kept as a 1-based page number string, which resolvePage converts.
            if (hotspotType.equals("goto")) {
                result.type = Hyperlink.Type.GOTO_PAGE;
                result.target = reader.getAttributeValue("path");
            } else {
                if (hotspotType.equals("email")) {
                    result.type = Hyperlink.Type.EXTERNAL;
                    result.target = reader.getAttributeValue("path");
                } else {
                    // Any other type starts as EMBEDDED; url_options children may change it to
                    // EXTERNAL or POPUP, and media_options children fill mediaPlayer.
                    String target = reader.getAttributeValue("path");
                    result.type = Hyperlink.Type.EMBEDDED;
                    String element = reader.nextElementName();
                    while (element != null) {
                        if (element.equals("url_options")) {
                            element = reader.nextElementName();
                            while (element != null) {
                                if (element.equals("browser")) {
                                    // browser never overrides popup, and popup always overrides
                                    // browser, so popup wins in either order.
                                    if (result.type != Hyperlink.Type.POPUP)
                                        result.type = Hyperlink.Type.EXTERNAL;
                                } else if (element.equals("popup")) {
                                    result.type = Hyperlink.Type.POPUP;
                                    result.popup = IBKHotspot$PopupAttributes.parse(reader);
                                }
                                element = reader.skipAndNextName();
                            }
                        } else if (element.equals("media_options"))
                            result.mediaPlayer = IBKHotspot$MediaPlayerAttributes.parse(reader, hotspotType,
                                    pageWidth, pageHeight);
                        // Moves past the current child before reading the next one, so nested
                        // content is never read as a sibling.
                        element = reader.skipAndNextName();
                    }
                    // Targets without a URI scheme are files relative to the document
                    Matcher matcher = SCHEME_PATTERN.matcher(target);
                    if (matcher.matches()) {
                        String scheme = matcher.group(1);
                        // mailto and tel targets become EXTERNAL even when url_options asked for a
                        // popup. Example: "tel:123" is kept as is, while "media/a.mp4" becomes a
                        // file URI under documentPath.
                        if (scheme != null && (scheme.equals("mailto") || scheme.equals("tel")))
                            result.type = Hyperlink.Type.EXTERNAL;
                    } else
                        target = Uri.fromFile(new File(documentPath, target)).toString();
                    result.target = target;
                }
            }
        }
        return result;
    }

    /**
     * Reads every hotspot child of the current page element and stores the sorted array under
     * pageIndex, even when it is empty.
     */
    static void parseHotspots(XmlReader reader, int pageIndex, float pageWidth, float pageHeight,
                              File documentPath, SparseArray<Hotspot[]> documentHotspots,
                              SparseBooleanArray overridePdfLinks) {
        String pdfLinks = reader.getAttributeValue("override_pdf_links");
        if (pdfLinks != null && pdfLinks.equals("yes"))
            overridePdfLinks.put(pageIndex, true);
        ArrayList<IBKHotspot> pageHotspots = new ArrayList<>();
        while (reader.seekElement("hotspot", false)) {
            IBKHotspot hotspot = parseHotspot(reader, pageWidth, pageHeight, documentPath);
            if (hotspot != null)
                pageHotspots.add(hotspot);
            // Skipping the rest of the element keeps the reader in step whether or not
            // parseHotspot consumed its children.
            reader.skipElement();
        }
        // Descending z order, so the topmost hotspot comes first in the stored array.
        Collections.sort(pageHotspots, new ZIndexComparator());
        documentHotspots.put(pageIndex, pageHotspots.toArray(new IBKHotspot[pageHotspots.size()]));
    }

    @Override
    public final int resolvePage(IBKDocument document) {
        // Example: target "3" gives page index 2; a target that does not parse gives -1; types
        // other than a page jump always return 0.
        return this.type == Hyperlink.Type.GOTO_PAGE ? ValueParser.parseIntOrDefault(this.target, 0) - 1 : 0;
    }

    @Override
    public final RectF getBounds() {
        return this.bounds;
    }

    @Override
    public final Hotspot transform(Matrix matrix) {
        IBKHotspot result;
        // An identity matrix returns this very object, so callers share it with the page array.
        if (matrix.isIdentity())
            result = this;
        else {
            result = new IBKHotspot();
            result.type = this.type;
            result.target = this.target;
            result.hotspotId = this.hotspotId;
            result.zIndex = this.zIndex;
            result.overlay = this.overlay;
            result.popup = this.popup;
            // The bounds are copied before mapping so the stored hotspot keeps its page
            // coordinates.
            result.bounds = new RectF(this.bounds);
            matrix.mapRect(result.bounds);
            // media options are copied only when they have bounds to map; otherwise the copy
            // shares the same object.
            if (this.mediaPlayer != null && this.mediaPlayer.bounds != null) {
                result.mediaPlayer = new IBKHotspot$MediaPlayerAttributes(this.mediaPlayer);
                matrix.mapRect(result.mediaPlayer.bounds);
            } else
                result.mediaPlayer = this.mediaPlayer;
        }
        return result;
    }

    @Override
    public final Hotspot.Overlay getOverlay() {
        return this.overlay;
    }

    @Override
    public final Hyperlink.Type getLinkType() {
        return this.type;
    }

    @Override
    public final Uri getUri() {
        // Page jumps have no URI; every other type parses the stored target string.
        return this.type == Hyperlink.Type.GOTO_PAGE ? null : Uri.parse(this.target);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final RectF getRect() {
        // A media rectangle takes priority over the hotspot bounds.
        return this.mediaPlayer != null && this.mediaPlayer.bounds != null ?
                this.mediaPlayer.bounds : this.bounds;
    }

    @Override
    public final boolean hasControls() {
        // Without media options, controls are shown.
        return this.mediaPlayer == null || this.mediaPlayer.showController;
    }

    @Override
    public final boolean hasCloseButton() {
        // Popups never get a close button; otherwise media options decide, and the default is
        // true.
        return this.type != Hyperlink.Type.POPUP && (this.mediaPlayer == null || this.mediaPlayer.showCloseButton);
    }

    @Override
    public final int getFlags() {
        // The flags carry the media loop count, or 0 when there are no media options.
        return this.mediaPlayer != null ? this.mediaPlayer.loopCount : 0;
    }

    @Override
    public final boolean isAutoPlay() {
        return this.mediaPlayer != null && this.mediaPlayer.autoPlay;
    }

    @Override
    public final int getWidth() {
        return this.popup != null ? this.popup.width : 0;
    }

    @Override
    public final int getHeight() {
        return this.popup != null ? this.popup.height : 0;
    }

    @Override
    public final int getGravity() {
        // 17 is the value of Gravity.CENTER, matching the popup default.
        return this.popup != null ? this.popup.gravity : 17;
    }

    @Override
    public String toString() {
        return this.target;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor exactly.
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.target);
        dest.writeParcelable(this.bounds, flags);
        dest.writeFloat(this.zIndex);
        dest.writeParcelable(this.overlay, flags);
        dest.writeParcelable(this.popup, flags);
        dest.writeParcelable(this.mediaPlayer, flags);
        dest.writeString(this.hotspotId);
    }
}
