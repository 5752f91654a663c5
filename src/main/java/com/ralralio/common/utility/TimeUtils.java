/*
 * Converts between Date and Unix seconds, and closes cursors.
 */
package com.ralralio.common.utility;

import android.database.Cursor;
import android.os.Build;

import java.util.Date;

public final class TimeUtils
{

    public static void closeCursor(Cursor cursor)
    {
        // Null is ignored, and before Honeycomb the cursor is left open.
        if(cursor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            cursor.close();
    }

    public static Date fromUnixSeconds(long l)
    {
        return new Date(l * 1000L);
    }

    public static Date fromUnixSecondsOrNull(long l)
    {
        // Zero is treated as no time and gives null.
        if(l == 0L)
            return null;
        else
            return new Date(l * 1000L);
    }

    public static Long now()
    {
        return Long.valueOf(System.currentTimeMillis() / 1000L);
    }

    /**
     * Truncates the milliseconds, so 1999 ms gives 1 second. Null gives null.
     */
    public static Long toUnixSeconds(Date date)
    {
        if(date != null)
            return Long.valueOf(date.getTime() / 1000L);
        else
            return null;
    }
}
