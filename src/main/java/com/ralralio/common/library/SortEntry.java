/*
 * Holds a Book row's id and SortOrder while a reorder is computed.
 */
package com.ralralio.common.library;

final class SortEntry {
	long id;
	long sortOrder;
}
