/*
 * Popup window size, alignment and frame lock, read from the attributes of a popup element and
 * parcelled as four ints. gravity starts as Gravity.CENTER, and parse ORs one horizontal and one
 * vertical flag into it.
 */
package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import com.ralralio.common.utility.XmlReader;
import com.ralralio.common.utility.ValueParser;

public class IBKHotspot$PopupAttributes implements Parcelable {
    int width = 0;
    int height = 0;
    int gravity = Gravity.CENTER;
    boolean lockedFrame = false;

    public static final Parcelable.Creator CREATOR = new PopupAttributesCreator();

    IBKHotspot$PopupAttributes() {
    }

    /**
     * Read order must match writeToParcel: width, height, gravity, then the lock flag as 1 or 0.
     */
    IBKHotspot$PopupAttributes(Parcel src) {
        this.width = src.readInt();
        this.height = src.readInt();
        this.gravity = src.readInt();
        this.lockedFrame = src.readInt() != 0;
    }

    public static IBKHotspot$PopupAttributes parse(XmlReader reader) {
        IBKHotspot$PopupAttributes result = new IBKHotspot$PopupAttributes();
        // A missing or unparsable width or height becomes 0, the same value IBKHotspot reports
        // when it has no popup.
        result.width = ValueParser.parseIntOrDefault(reader.getAttributeValue("width"), 0);
        result.height = ValueParser.parseIntOrDefault(reader.getAttributeValue("height"), 0);
        result.lockedFrame = reader.getAttributeValue("locked_frame").equals("yes");
        String position = reader.getAttributeValue("align");
        // ORing into CENTER still works because the side flags carry the center bits: with align
        // "left" and valign "top", 0x11 | 0x03 | 0x30 gives 0x33, which is LEFT | TOP.
        if (position.equals("left"))
            result.gravity |= Gravity.LEFT;
        else if (position.equals("right"))
            result.gravity |= Gravity.RIGHT;
        else
            result.gravity |= Gravity.CENTER_HORIZONTAL;
        position = reader.getAttributeValue("valign");
        if (position.equals("top"))
            result.gravity |= Gravity.TOP;
        else if (position.equals("bottom"))
            result.gravity |= Gravity.BOTTOM;
        else
            result.gravity |= Gravity.CENTER_VERTICAL;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.gravity);
        dest.writeInt(this.lockedFrame ? 1 : 0);
    }
}
