/*
 * Holds one row of the BookUpdate table. Rows are read by resolving indexes once with
 * columnIndexes and then calling fromCursor per row, and written back through toContentValues.
 * LibraryUpdater uses equals to tell whether the stored pending updates differ from the ones just
 * fetched from the store. The static helpers count or filter record arrays by the installed flag,
 * and compareVersions orders dotted numeric version strings.
 */
package com.ralralio.common.library;

import android.content.ContentValues;
import android.database.Cursor;

import com.ralralio.common.utility.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public final class BookUpdateRecord
{

	long rowId;
	long bookId;
	String version;
	Date releaseDate;
	String details;
	String resId;
	boolean partial;
	boolean installed;

	/**
	 * Trailing ".0" groups are stripped first, so "1.2.0" and "1.2" compare equal. The remaining
	 * parts are compared as integers, so "1.10" against "1.9" returns 10 - 9 = 1. When one version
	 * is a prefix of the other, the longer one is greater: "1.2.1" against "1.2" returns 3 - 2 =
	 * 1. A part that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	static int compareVersions(String s, String s1)
	{
		for (; s.endsWith(".0"); s = s.substring(0, s.length() - 2)) { }
		for (; s1.endsWith(".0"); s1 = s1.substring(0, s1.length() - 2)) { }
		String[] ver1 = StringUtils.split(s, '.');
		String[] ver2 = StringUtils.split(s1, '.');
		int i = 0;
		int i1;
		for (i1 = Math.min(ver1.length, ver2.length); i < i1; i++)
		{
			int v1 = Integer.parseInt(ver1[i]);
			int v2 = Integer.parseInt(ver2[i]);
			if (v1 != v2)
			{
				return v1 - v2;
			}
		}

		return ver1.length - ver2.length;
	}

	/**
	 * A null array counts as 0.
	 */
	public static int countNotInstalled(BookUpdateRecord abookupdaterecord[])
	{
		int i = 0;
		if (abookupdaterecord != null)
		{
			int j = abookupdaterecord.length;
			int k = 0;
			while (k < j)
			{
				BookUpdateRecord bookupdaterecord = abookupdaterecord[k];
				k++;
				if (!bookupdaterecord.installed)
				{
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * ai must come from columnIndexes, so ai[0] to ai[7] follow the order of COLUMNS. A Partial or
	 * Installed value that is not zero reads as true.
	 */
	static BookUpdateRecord fromCursor(Cursor cursor, int ai[])
	{
		BookUpdateRecord bookupdaterecord = new BookUpdateRecord();
		bookupdaterecord.rowId = cursor.getLong(ai[0]);
		bookupdaterecord.bookId = cursor.getLong(ai[1]);
		bookupdaterecord.version = cursor.getString(ai[2]);
		bookupdaterecord.releaseDate = TimeUtils.fromUnixSeconds(cursor.getLong(ai[3]));
		bookupdaterecord.details = cursor.getString(ai[4]);
		bookupdaterecord.resId = cursor.getString(ai[5]);
		bookupdaterecord.partial = cursor.getInt(ai[6]) != 0;
		bookupdaterecord.installed = cursor.getInt(ai[7]) != 0;
		return bookupdaterecord;
	}

	/**
	 * Resolve these once per cursor and reuse them for every row; a missing column makes
	 * getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	static int[] columnIndexes(Cursor cursor)
	{
		int ai[] = new int[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++)
		{
			ai[i] = cursor.getColumnIndexOrThrow(COLUMNS[i]);
		}

		return ai;
	}

	/**
	 * Keeps the records whose installed flag equals flag, in their original order; null input
	 * gives an empty array, not null.
	 */
	public static BookUpdateRecord[] filterByInstalled(BookUpdateRecord abookupdaterecord[], boolean flag)
	{
		ArrayList arraylist = new ArrayList(abookupdaterecord != null ? abookupdaterecord.length : 0);
		if (abookupdaterecord != null)
		{
			int i = abookupdaterecord.length;
			int j = 0;
			while (j < i)
			{
				BookUpdateRecord bookupdaterecord = abookupdaterecord[j];
				if (bookupdaterecord.installed == flag)
				{
					arraylist.add(bookupdaterecord);
				}
				j++;
			}
		}
		return (BookUpdateRecord[]) arraylist.toArray(new BookUpdateRecord[arraylist.size()]);
	}

	/**
	 * _id is left out, so inserting these values always creates a new row; duplicateBook relies on
	 * this after changing bookId.
	 */
	final ContentValues toContentValues()
	{
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("BookID", Long.valueOf(bookId));
		contentvalues.put("Version", version);
		contentvalues.put("RelDate", TimeUtils.toUnixSeconds(releaseDate));
		contentvalues.put("ResID", resId);
		contentvalues.put("Partial", Boolean.valueOf(partial));
		contentvalues.put("Installed", Boolean.valueOf(installed));
		contentvalues.put("Details", details);
		return contentvalues;
	}

	/**
	 * Only version, releaseDate, resId and partial are compared; rowId, bookId, details and
	 * installed are ignored, so a record fetched from the store can equal a stored row that has a
	 * database id.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		boolean flag;
		if (this != obj)
		{
			if (!(obj instanceof BookUpdateRecord))
			{
				flag = false;
			} else
			{
				BookUpdateRecord bookupdaterecord = (BookUpdateRecord) obj;
				flag = version.equals(bookupdaterecord.version) && releaseDate.equals(bookupdaterecord.releaseDate) && resId.equals(bookupdaterecord.resId) && partial == bookupdaterecord.partial;
			}
		} else
		{
			flag = true;
		}
		return flag;
	}

	/**
	 * This order fixes the meaning of each index that fromCursor reads: _id is ai[0] and Installed
	 * is ai[7].
	 */
	static final String COLUMNS[] = {
		"_id", "BookID", "Version", "RelDate", "Details", "ResID", "Partial", "Installed"
	};

}
