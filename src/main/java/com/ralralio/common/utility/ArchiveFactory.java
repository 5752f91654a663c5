/*
 * Contract for an object that creates a new ArchiveReader on each call.
 */
package com.ralralio.common.utility;

public interface ArchiveFactory {
    ArchiveReader createReader();
}
