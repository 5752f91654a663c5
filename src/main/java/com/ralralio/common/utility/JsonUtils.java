/*
 * Converts org.json arrays into plain Java lists, recursing into nested arrays; objects and other
 * values are added unchanged.
 */
package com.ralralio.common.utility;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class JsonUtils {

	/**
	 * The array's values in order; nested arrays become lists too.
	 */
	public static List<Object> toList(final JSONArray array) throws JSONException {
		final List<Object> list = new ArrayList<Object>(array.length());
		for (int i = 0; i < array.length(); i++) {
			final Object value = array.get(i);
			list.add(value instanceof JSONArray ? toList((JSONArray) value) : value);
		}
		return list;
	}
}
