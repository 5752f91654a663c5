/*
 * Accepts a file name only if the text after its last dot, lowercased, appears in the given array.
 * The array entries must therefore be lowercase and carry no dot.
 */
package com.ralralio.common.utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

final class ExtensionFilter
    implements FilenameFilter
{

    final String extensions[];

    ExtensionFilter(String as[])
    {
        extensions = as;
    }

    public final boolean accept(File file, String s)
    {
        int i = s.lastIndexOf('.');
        // Example: "Photo.JPG" checks "jpg" and "a.tar.gz" checks "gz". A name without a dot is
        // rejected.
        if(i >= 0 && org.apache.commons.lang3.ArrayUtils.indexOf(extensions, s.substring(i + 1).toLowerCase(Locale.US)) >= 0)
            return true;
        else
            return false;
    }
}
