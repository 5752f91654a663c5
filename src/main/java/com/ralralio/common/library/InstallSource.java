/*
 * One install input for copySource: a path whose name gives the extension and target, plus an
 * optional open stream that is read instead of the path when set.
 */
package com.ralralio.common.library;

import java.io.File;
import java.io.InputStream;

final class InstallSource
{

    File file;
    InputStream stream;

    public InstallSource(File file1)
    {
        file = file1;
    }

    public InstallSource(String s)
    {
        file = new File(s);
    }

    public InstallSource(String s, InputStream inputstream)
    {
        file = new File(s);
        stream = inputstream;
    }
}
