/*
 * Byte-level search helpers for raw buffers: a bounded search for a string's bytes and a prefix
 * check.
 */
package com.ralralio.common.utility;

public final class ByteArrays {
	
	//Search begins after the "<?xml " prefix
	public static int indexOf(final byte[] haystack, final String needle, final int offset) {
		final byte[] nb = needle.getBytes();
		// offset is an end limit, not a start: a match must finish before min(offset, length). For
		// example, offset 100 and an 8-byte needle allow start positions up to 92.
		final int maxHaystackPos = Math.min(offset, haystack.length) - nb.length + 1;
		for(int i = 6;i < maxHaystackPos;i++) {
			boolean found = true;
			for(int j = 0;j < nb.length;j++) {
				if(haystack[i + j] != nb[j]) {
					found = false;
					break;
				}
			}
			if(found) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An empty needle always matches, and a needle longer than the haystack never does.
	 */
	public static boolean startsWith(final byte[] haystack, final byte[] needle) {
		if(haystack.length >= needle.length) {
			for(int i = 0;i < needle.length;i++) {
				if(haystack[i] != needle[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
