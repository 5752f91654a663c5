package com.ralralio.common.utility;

import android.content.Context;

import com.ralralio.common.Ralralio;

import java.io.File;
import java.util.Locale;

public final class FileUtils2 {
    public static File getLibraryDir() {
        // Context.getDir creates the directory if it does not exist, and makes it private to the
        // app.
        return Ralralio.getInstance().getDir("Library", Context.MODE_PRIVATE);
    }

    /**
     * Returns file relative to the directory to. If the first segments differ, the absolute path
     * is returned. For example, segment arrays [a,b] and [a,c,d] give diverge 1, so the result is
     * ../c/d.
     */
    public static String getRelativePath(File file, File to) {
        String[] relSegs = org.apache.commons.lang3.StringUtils.split(to.getAbsolutePath(), File.separatorChar); 
        String[] fileSegs = org.apache.commons.lang3.StringUtils.split(file.getAbsolutePath(), File.separatorChar);

        String result;

        int diverge = 0;
        while ((diverge < relSegs.length) && (diverge < fileSegs.length) &&
                relSegs[diverge].equals(fileSegs[diverge]))
            diverge++;

        if (diverge == 0)
            result = file.getAbsolutePath();
        else {
            StringBuffer buffer = new StringBuffer();
            for (int i = diverge; i < relSegs.length; i++)
                buffer.append("..").append(File.separatorChar);
            for (int i = diverge; i < fileSegs.length; i++) {
                if (i > diverge) buffer.append(File.separatorChar);
                buffer.append(fileSegs[i]);
            }
            result = buffer.toString();
        }

        return result;
    }

    public static File[] listFilesMatching(File dir, String[] extensions) {
        File[] filenames = dir.listFiles(new ExtensionFilter(extensions));
        // listFiles returns null when dir is not a directory or cannot be read, and callers get an
        // empty array instead.
        if (filenames == null)
            filenames = new File[0];
        return filenames;
    }

    // resolves "." and ".." path segments
    public static String normalizePath(String path) {
        // Only paths that contain a dot are rewritten.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(path) && (path.indexOf('.') >= 0)) {
            int refcount = 0;
            String[] elements = org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(path, File.separatorChar);
            // Elements are walked from the end and kept ones are packed toward the end. Each ".."
            // cancels one later-visited name. For example, [a,b,..,c] ends with write at 2, giving
            // a/c.
            int write = elements.length - 1, elen = write;
            for (int i = elen; i >= 0; i--) {
                String element = elements[i];
                if (element.equals("..")) {
                    refcount++;
                } else if (element.equals(".")) {
                    // skip
                } else if (i < write) {
                    if (refcount == 0)
                        elements[write--] = element;
                    else
                        refcount--;
                } else {
                    write--;
                }
            }
            // Any ".." not cancelled by a name is kept at the front.
            while (refcount > 0) {
                elements[write--] = "..";
                refcount--;
            }

            write++;
            path = org.apache.commons.lang3.StringUtils.join(elements, File.separatorChar, write, elements.length);
        }
        return path;
    }

    public static String resolveSibling(String filename, String sibling) {
        File file = new File(filename);
        // If filename has no parent, the result is sibling alone.
        return new File(file.getParentFile(), sibling).getPath();
    }

    public static String getExtension(String filename) {
        String extension;

        int dot = filename.lastIndexOf('.');
        // Dots in directory names are ignored, so a/b.c/file gives "". The lowercasing uses
        // Locale.US to stay independent of the device language, so a/Book.EPUB gives epub.
        if (dot > filename.lastIndexOf(File.separatorChar))
            extension = filename.substring(dot + 1).toLowerCase(Locale.US);
        else
            extension = "";

        return extension;
    }

    public static String getBaseName(String filename) {
        int sep = filename.lastIndexOf(File.separatorChar),
        dot = filename.lastIndexOf('.');
        // With no dot in the last segment, the whole name is kept, so /x/book.epub gives book and
        // /x/readme gives readme.
        if (dot <= sep) dot = filename.length();
        return filename.substring(sep + 1, dot);
    }

    public static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // The directory part is kept, so /x/book.epub becomes /x/book.
        if (dot > filename.lastIndexOf(File.separatorChar))
            filename = filename.substring(0, dot);
        return filename;
    }

    public static String getNameBeforeFirstDot(String filename) {
        int sep = filename.lastIndexOf(File.separatorChar);
        // The search starts after the last separator, but the result keeps the directory part, so
        // /x/a.tar.gz gives /x/a.
        int dot = filename.indexOf('.', sep + 1);
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }
}
