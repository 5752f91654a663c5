/*
 * Serializable pairing of a string key with a value of any object type.
 */
package com.ralralio.common.document.ibk;

import java.io.Serializable;

public class IBKDocument$ExtraInfo implements Serializable
{
	private static final long serialVersionUID = 3825800939364462200L;

	public String m_key;
	public Object m_value;
}
