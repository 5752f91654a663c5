/*
 * Callback that rewrites a file's raw bytes before FileUtils decodes or parses them.
 */
package com.ralralio.common.utility;

import java.io.File;

public interface FileTransformer {
	public byte[] transform(final File file, final byte[] oldData);
}
