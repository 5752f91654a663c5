/*
 * One image decode request: file path, target height, callback, and the worker slot that
 * ImageLoader assigns.
 */
package com.ralralio.common.utility;

public final class LoadRequest
{

    BitmapCallback callback;
    public String path;
    int slot;
    int maxSize;

    public LoadRequest(String s, int i, BitmapCallback bitmapcallback)
    {
        path = s;
        maxSize = i;
        callback = bitmapcallback;
    }
}
