/*
 * Contract for an entry that reports its name and can be advanced.
 */
package com.ralralio.common.utility;

public interface ArchiveEntry {
    String getName();
    void advance();
}
