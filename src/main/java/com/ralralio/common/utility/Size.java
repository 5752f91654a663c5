/*
 * Mutable width and height pair; the no-argument constructor gives zero by zero.
 */
package com.ralralio.common.utility;

public final class Size
{

    public int height;
    public int width;

    public Size()
    {
        width = 0;
        height = 0;
    }

    public Size(int i, int j)
    {
        width = i;
        height = j;
    }
}
