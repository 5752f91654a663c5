/*
 * Holds an overlay image path, optional raw bytes and a size mode for a hotspot. They go into a
 * parcel as path, byte length, bytes, then mode. draw hands loading to an ImageLoadTask run
 * through Ralralio.executeTask, and does nothing when no path is set.
 */
package com.ralralio.common.document.ibk;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.Ralralio;
import com.ralralio.common.document.BitmapCallback;
import com.ralralio.common.document.Hotspot;

class IBKHotspot$ExtendedOverlay implements Hotspot.Overlay {
    String filePath;
    byte[] overlayData;
    /**
     * Set by IBKHotspot.parseHotspot and returned unchanged by getKind.
     */
    int sizeMode;

    public static final Parcelable.Creator CREATOR = new ExtendedOverlayCreator();

    IBKHotspot$ExtendedOverlay(String path) {
        this.filePath = path;
    }

    IBKHotspot$ExtendedOverlay(Parcel src) {
        this.filePath = src.readString();
        // A length of 0 means no data, so overlayData stays null, which matches writeToParcel
        // writing 0 for null; an empty array is read back as null too.
        int length = src.readInt();
        if (length > 0) {
            this.overlayData = new byte[length];
            src.readByteArray(this.overlayData);
        }
        this.sizeMode = src.readInt();
    }

    @Override
    public final int getKind() {
        return sizeMode;
    }

    @Override
    public final void draw(BitmapCallback callback) {
        if (this.filePath != null)
            Ralralio.executeTask(new ImageLoadTask(this, callback), new Void[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
        if (this.overlayData != null) {
            dest.writeInt(this.overlayData.length);
            dest.writeByteArray(this.overlayData);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(this.sizeMode);
    }
}
