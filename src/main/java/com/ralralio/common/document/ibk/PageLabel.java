package com.ralralio.common.document.ibk;

/**
 * One folio: a run of pageCount pages of source docIndex, starting at the in-file page startPage
 * and at the global page startNumber. Its names are prefix, the number formatted in style from
 * labelStart on, and postfix.
 */
final class PageLabel implements Comparable
{
	String prefix = "";
	String postfix = "";
	int labelStart = 1;
	// PDF numbering style: D decimal, R/r roman, A/a letters; 0 gives no number, as in PDF labels
	char style = 'D';
	int startPage;
	int pageCount;
	int docIndex;
	int startNumber;

	@Override
	public final int compareTo(Object other)
	{
		final int o = ((PageLabel)other).startNumber;
		return startNumber < o ? -1 : (startNumber == o ? 0 : 1);
	}

	/**
	 * Example: 14 gives "14" in D, "xiv" in r, "N" in A, and 28 gives "BB" in A, as in PDF labels.
	 */
	static String format(char style, int number)
	{
		switch(style)
		{
		case 'R': return toRoman(number);
		case 'r': return toRoman(number).toLowerCase();
		case 'A': return toLetters(number);
		case 'a': return toLetters(number).toLowerCase();
		case 'D': return String.valueOf(number);
		default: return "";
		}
	}

	private static String toRoman(int number)
	{
		final int values[] = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		final String digits[] = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<values.length; ++i)
		{
			for(; number >= values[i]; number -= values[i])
				sb.append(digits[i]);
		}
		return sb.toString();
	}

	private static String toLetters(int number)
	{
		if(number < 1)
			return "";
		StringBuilder sb = new StringBuilder();
		final char letter = (char)('A' + (number - 1) % 26);
		for(int i=0; i<=(number - 1) / 26; ++i)
			sb.append(letter);
		return sb.toString();
	}
}
