/*
 * Holds a mutable name and value, as used for document info rows.
 */
package com.ralralio.common.document;

final public class NameValuePair {
	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String name;
	public String value;
}
