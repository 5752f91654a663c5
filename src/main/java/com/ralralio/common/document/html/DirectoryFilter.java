/*
 * File filter that accepts only directories, which lets the HTML bundle processing recurse into
 * subfolders.
 */
package com.ralralio.common.document.html;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
	public final boolean accept(File file) {
		return file.isDirectory();
	}
}
