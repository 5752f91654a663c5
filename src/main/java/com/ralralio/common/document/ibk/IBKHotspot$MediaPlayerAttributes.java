/*
 * Media playback options for a hotspot: controller, autoplay, loop count, close button and an
 * optional player rectangle. parse starts from the field defaults and overrides them from the
 * child elements of a media_options element. The copy constructor duplicates bounds so
 * IBKHotspot.transform can map the copy without changing the original. Parcels hold four ints
 * followed by the bounds.
 */
package com.ralralio.common.document.ibk;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.utility.ValueParser;

public class IBKHotspot$MediaPlayerAttributes implements Parcelable {
    boolean showController = true;
    boolean autoPlay = false;
    boolean showCloseButton = true;
    int loopCount = 0;
    /**
     * Stays null when no coordinates element is present; IBKHotspot.getRect uses it in place of
     * the hotspot bounds when set.
     */
    RectF bounds;

    public static final Parcelable.Creator CREATOR = new MediaPlayerAttributesCreator();

    IBKHotspot$MediaPlayerAttributes() {
    }

    IBKHotspot$MediaPlayerAttributes(Parcel src) {
        // Booleans travel as 1 or 0, in the same order writeToParcel writes them.
        this.showController = src.readInt() != 0;
        this.autoPlay = src.readInt() != 0;
        this.showCloseButton = src.readInt() != 0;
        this.loopCount = src.readInt();
        this.bounds = src.readParcelable(RectF.class.getClassLoader());
    }

    public static IBKHotspot$MediaPlayerAttributes parse(XmlReader reader, String mediaType,
                                              float pageWidth, float pageHeight) {
        IBKHotspot$MediaPlayerAttributes mediaPlayer = new IBKHotspot$MediaPlayerAttributes();
        // Walks sibling elements until the reader returns null, and skips elements it does not
        // know.
        String element = reader.nextElementName();
        while (element != null) {
            // For controller and close_button, any text other than "no" keeps them on; autoplay
            // needs exactly "yes"; a loop value that does not parse becomes 0.
            if (element.equals("controller"))
                mediaPlayer.showController = !reader.readText().equals("no");
            else if (element.equals("autoplay"))
                mediaPlayer.autoPlay = reader.readText().equals("yes");
            else if (element.equals("loop"))
                mediaPlayer.loopCount = ValueParser.parseIntOrDefault(reader.readText(), 0);
            else if (element.equals("close_button"))
                mediaPlayer.showCloseButton = !reader.readText().equals("no");
            else if (element.equals("coordinates"))
                mediaPlayer.bounds = ValueParser.parseRect(reader.readText(), pageWidth, pageHeight);
            element = reader.skipAndNextName();
        }
        // Audio without a controller gets no close button
        mediaPlayer.showCloseButton = mediaPlayer.showCloseButton &&
                !(!mediaPlayer.showController && mediaType.equals("audio"));
        // Example: mediaType "audio" with controller "no" and close_button "yes" ends with
        // showCloseButton false; the same options on "video" keep it true.
        return mediaPlayer;
    }

    public IBKHotspot$MediaPlayerAttributes(IBKHotspot$MediaPlayerAttributes other) {
        this.showController = other.showController;
        this.autoPlay = other.autoPlay;
        this.showCloseButton = other.showCloseButton;
        this.loopCount = other.loopCount;
        // When the source has no bounds, the copy keeps null rather than an empty rectangle.
        if (other.bounds != null)
            this.bounds = new RectF(other.bounds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.showController ? 1 : 0);
        dest.writeInt(this.autoPlay ? 1 : 0);
        dest.writeInt(this.showCloseButton ? 1 : 0);
        dest.writeInt(this.loopCount);
        dest.writeParcelable(this.bounds, flags);
    }
}
