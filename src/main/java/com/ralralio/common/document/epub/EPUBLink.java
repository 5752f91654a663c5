package com.ralralio.common.document.epub;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralralio.common.document.StringConvertibleLink;

/**
 * Link into a chapter file of an EPUB book, serialized as "EPUBLink:<link>". The link is
 * "file", "file#id" for an element id, or "file#@path" for a position path (comma-separated child
 * indexes, as ChapterPages.comparePagePositions reads them). An outside address ("scheme://...")
 * is an external link.
 */
public final class EPUBLink implements StringConvertibleLink {
    public static final Parcelable.Creator CREATOR = new EPUBLinkCreator();

    final String link;

    /**
     * Takes the serialized form or the bare link.
     */
    public EPUBLink(String text) {
        // 9 is the length of "EPUBLink:".
        link = text.startsWith("EPUBLink:") ? text.substring(9) : text;
    }

    EPUBLink(Parcel parcel) {
        link = parcel.readString();
    }

    /**
     * The link to the position path inside the chapter file; an empty path is the chapter start.
     */
    public static String appendFragment(String fileName, String path) {
        return fileName + "#@" + path;
    }

    public static EPUBLink of(String fileName, String path) {
        return new EPUBLink(appendFragment(fileName, path));
    }

    /**
     * A new object on every call, so callers may change its fields.
     */
    public final LinkParts getParts() {
        LinkParts parts = new LinkParts();
        int hash = link.indexOf('#');
        parts.href = hash >= 0 ? link.substring(0, hash) : link;
        parts.fragment = hash >= 0 ? link.substring(hash + 1) : "";
        parts.isPositionPath = parts.fragment.startsWith("@");
        if (parts.isPositionPath)
            parts.fragment = parts.fragment.substring(1);
        return parts;
    }

    @Override
    public final String serialize() {
        return "EPUBLink:" + link;
    }

    @Override
    public final Type getLinkType() {
        return link.contains("://") ? Type.EXTERNAL : Type.GOTO_PAGE;
    }

    @Override
    public final Uri getUri() {
        return link.contains("://") ? Uri.parse(link) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return link;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
    }
}
