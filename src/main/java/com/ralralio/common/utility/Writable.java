/*
 * Contract for an object that can report whether it is writable.
 */
package com.ralralio.common.utility;

public interface Writable {
    boolean isWritable();
}
