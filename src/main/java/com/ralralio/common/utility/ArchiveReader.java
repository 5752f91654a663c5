/*
 * Contract for a reader that opens entries, which may throw IOException, and can be reset.
 */
package com.ralralio.common.utility;

import java.io.IOException;

public interface ArchiveReader {
    ArchiveEntry openEntry() throws IOException;
    void reset();
}
