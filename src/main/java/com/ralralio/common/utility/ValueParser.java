/*
 * Stateless conversions between strings and values: lenient number parsing with fallbacks,
 * RRGGBBAA hex colors, rectangles and points from whitespace-separated numbers, Roman numerals,
 * letter counters, hex bytes and a date formatter. The methods are independent of each other.
 * Depending on the method, bad input gives a default, null or an empty string, or throws.
 */
package com.ralralio.common.utility;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class ValueParser {
	
	public static float parseFloatOrZero(final String value) {
		// Any failure, including null or non-numeric text, yields 0.
		try {
			return Float.parseFloat(value);
		}
		catch(Exception ex) {
			return 0;
		}
	}

	public static int parseIntOrDefault(final String value, final int defaultValue) {
		try {
			// Null, non-integer or out-of-range text returns defaultValue.
			return Integer.parseInt(value);
		}
		catch(Exception ex) {
			return defaultValue;
		}
	}

	public static int parseColor(final String s, final int prefAlpha, final int defaultColor) {
		// Input is RRGGBB or RRGGBBAA, with or without '#', and six digits get prefAlpha appended.
		// For example, "#ff8000" with prefAlpha 128 becomes ff800080, which gives argb(0x80, 0xff,
		// 0x80, 0x00).
		String hex = s.startsWith("#") ? s.substring(1) : s;
		if(hex.length() == 6) {
			hex = hex + String.format(Locale.US, "%02x", 0xff & prefAlpha);
		}
		try {
			final
			long lcolor = Long.parseLong(hex, 16);
			final int iColor = (int)lcolor;
			return Color.argb(0xff & iColor, 0xff & (iColor >> 24), 0xff & (iColor >> 16), 0xff & (iColor >> 8));
		}
		catch(NumberFormatException ex) {
			return defaultColor;
		}
	}

	public static RectF parseRect(final String value, final float Width, final float Height) {
		final String[] parts = StringUtils.split(value);
		RectF result = null;
		// Four numbers are read as left, bottom, right, top in bottom-up units, scaled to 0..1
		// with y flipped. For example, "10 20 110 70" on 200x100 gives left 0.05, right 0.55, top
		// 0.3, bottom 0.8. Any other count returns null, and a non-numeric part throws
		// NumberFormatException.
		if(parts.length == 4) {
			final RectF r = new RectF(Float.valueOf(parts[0]), Float.valueOf(parts[3]), Float.valueOf(parts[2]), Float.valueOf(parts[1]));
			r.left /= Width;
			r.right /= Width;
			r.bottom = 1 - r.bottom / Height;
			r.top = 1 - r.top / Height;
			result = r;
		}
		return result;
	}

	public static String colorToHex(final int color) {
		final int a = Color.alpha(color);
		final int r = Color.red(color);
		final int g = Color.green(color);
		final int b = Color.blue(color);
		// The output order is RRGGBBAA, the order parseColor reads, so the two round-trip.
		return String.format(Locale.US, "#%02x%02x%02x%02x", r, g, b, a);
	}

	public static String toRoman(int num, final boolean small) {
	    final int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	    String[] letters = { "M", "CM", "D", "CD", "C", "XC","L", "XL", "X", "IX", "V", "IV","I" };
	    if(small) {
			final String[] smallLetters = new String[letters.length];
			for(int i = 0;i < letters.length;i++) {
				smallLetters[i] = letters[i].toLowerCase(Locale.US);
			}
			letters = smallLetters;
	    }
	    final StringBuilder roman = new StringBuilder(5);
	    // Values outside 1..3999 give an empty string. For example, 1994 is built greedily from M,
	    // CM, XC and IV as MCMXCIV.
	    if(num > 0 && num < 4000) {
		    for (int i = 0; i < values.length; i++) {
		        while (num >= values[i]) {
		            num -= values[i];
		            roman.append(letters[i]);
		        }
		    }
	    }
	    return roman.toString();
	}

	//DataFormat n'est pas thread-safe
	public static DateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	public static String bytesToHex(final byte[] bytes) {
		final String digits = "0123456789abcdef";
		final StringBuilder hex = new StringBuilder(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// The shift keeps the sign bit, so the mask is needed to isolate the high nibble; for
			// example, byte -1 yields "ff".
			hex.append(digits.charAt((bytes[i] >> 4) & 0xf));
			hex.append(digits.charAt(bytes[i] & 0xf));
		}
		return hex.toString();
	}

	public static String joinInts(final int[] keepWords) {
		final String[] out = new String[keepWords.length];
		for(int i = 0;i < keepWords.length;i++) {
			out[i] = String.valueOf(keepWords[i]);
		}
		// Numbers are separated by single spaces, and an empty array gives an empty string.
		return StringUtils.join(out, ' ');
	}

	/**
	 * Lettres a..z.
	 * @param num commence à 1
	 * @return lettre
	 */
	public static String toLetters(int num, final boolean small) {
		// Past z the letter repeats instead of advancing: 1 gives a, 26 gives z, 27 gives aa, 28
		// gives bb and 53 gives aaa. Zero or negative values give an empty string.
		if(num > 0) {
			--num;   //commence à a
			final String d = small ? "abcdefghijklmnopqrstuvwxyz" : "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			int count = 1;
			while(num >= d.length()) {
				++count;
				num -= d.length();
			}
			final char c = d.charAt(num);
			final StringBuilder sb = new StringBuilder(count);
			for(int i = 0;i < count;i++) {
				sb.append(c);
			}
			return sb.toString();
		}
		else {
			return "";
		}
	}

	public static byte[] hexToBytes(final String s) {
		final int len = s.length();
		final byte[] data = new byte[len / 2];
		// Expects an even number of hex digits. For example, "0aff" gives {10, -1}, and an odd
		// length throws on the last pair.
		for(int i = 0;i < len;i += 2) {
			data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static PointF parsePoint(final String value) {
		final String[] parts = StringUtils.split(value);
		// Exactly two whitespace-separated numbers give a point, and any other count returns null.
		return parts.length == 2 ? new PointF(Float.valueOf(parts[0]), Float.valueOf(parts[1])) : null;
	}

}
