package com.ralralio.common.utility;

/**
 * Marker interface to retain methods and fields for non obfuscation during release build.
 */
public interface NonObfuscateable {
}
