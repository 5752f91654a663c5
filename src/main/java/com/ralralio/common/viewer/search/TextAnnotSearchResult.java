package com.ralralio.common.viewer.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Search hit in the text or note of a text annotation; uuid names the annotation.
 */
public class TextAnnotSearchResult extends SearchResult {
    public static final Parcelable.Creator CREATOR = new TextAnnotSearchResultCreator();
    public UUID uuid;

    public TextAnnotSearchResult() {
    }

    /**
     * Reads the uuid back after the base fields, in writeToParcel order.
     */
    private TextAnnotSearchResult(Parcel parcel) {
        super(parcel);
        this.uuid = (UUID) parcel.readSerializable();
    }

    TextAnnotSearchResult(Parcel parcel, byte unused) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeSerializable(this.uuid);
    }
}
