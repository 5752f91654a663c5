/*
 * Adds an optional "_id=?" restriction for one row to a selection string and its arguments, and
 * does nothing when no book ID was given.
 */
package com.ralralio.common.library;

import org.apache.commons.lang3.ArrayUtils;

final class IdSelection {
	String tableName;
	String bookId;
	
	public IdSelection(String tableName) {
		this.tableName = tableName;
	}
	
	public IdSelection(String tableName, String bookId) {
		this.tableName = tableName;
		this.bookId = bookId;
	}

	/**
	 * For example, "A=? OR B=?" becomes "(A=? OR B=?) AND _id=?". The parentheses keep the OR from
	 * escaping the ID filter. A null or empty selection becomes "_id=?" alone.
	 */
	public final String appendIdSelection(String sel) {
		if (bookId != null) {
			if (sel == null || sel.isEmpty())
				sel = "_id=?";
			else
				sel = "(" + sel + ") AND _id=?";
		}
		return sel;
	}

	/**
	 * The ID is added last, matching the placeholder that appendIdSelection places at the end.
	 */
	public final String[] appendIdArg(String[] args) {
		if (bookId != null)
			return ArrayUtils.add(args, bookId);
		return args;
	}
}
