/*
 * Decides whether a book was downloaded, built in or stored on an SD card. An InstallMedia tag in
 * the book's preferences wins. Otherwise the folder name, or the bundle id when there is no name,
 * is matched against built-in patterns. Anything else counts as downloaded.
 */
package com.ralralio.common.document;

import android.content.SharedPreferences;

import com.ralralio.common.utility.DocPreferences;

import java.io.File;

public final class InstallMedia {
  
  public enum Type {
    DOWNLOADED,
    BUILTIN,
    SDCARD
  }
  
  public static Type getInstallType(String bundleId, File location) {
    return resolveInstallType(bundleId, (location != null) ? location.getName() : null);
  }
  
  public static Type getInstallTypeByName(String bundleId, String path) {
    // Keeps only the last path segment. Example: "/books/DynTour" gives "DynTour", and a path
    // without a separator stays whole because lastIndexOf returns -1.
    return resolveInstallType(bundleId, (path != null) ? path.substring(path.lastIndexOf(File.separatorChar) + 1) : null);
  }
  
  private static Type resolveInstallType(String bundleId, String name) {
    SharedPreferences preferences = DocPreferences.openDocPrefs(bundleId);
    String tag = preferences.getString("InstallMedia", null);
    // A tag value other than the three known ones falls through to the name checks below.
    if(tag != null) {
      if(tag.equals("store"))
        return Type.DOWNLOADED;
      if(tag.equals("builtin"))
        return Type.BUILTIN;
      if(tag.equals("sdcard"))
        return Type.SDCARD;
    }
    if(name != null) {
      // Matching is case-sensitive: folder names need a "Dyn" prefix, while bundle ids need a
      // "dyn" prefix.
      if(name.startsWith("Dyn") || name.equals("Alice"))
        return Type.BUILTIN;
    } else { // we need a more desperate approach: check against known builtins
      if(bundleId.startsWith("dyn") || bundleId.equals("urn:uuid:7e587f20-3329-11e0-917b-001cc0a62c0b"))
        return Type.BUILTIN;
    }
    // we're out of options, assume it's a downloaded book
    return Type.DOWNLOADED;
  }
}
