/*
 * Checks ValueParser's parsing of colors, rectangles, Roman numerals and integers with a fallback.
 */
package com.ralralio.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueParserTest {
	@Test
	public void colorsAreReadAsRgbaWithTheGivenAlphaForSixDigits() {
		// Six digits take the alpha argument, eight digits carry the alpha last as RGBA, and text
		// that can't be parsed returns the default argument.
		assertEquals(Color.argb(128, 255, 128, 0), ValueParser.parseColor("#ff8000", 128, 0));
		assertEquals(Color.argb(0x40, 0x11, 0x22, 0x33), ValueParser.parseColor("11223340", 255, 0));
		assertEquals(7, ValueParser.parseColor("#zz", 255, 7));
		// colorToHex also writes RGBA, so opaque red ends in ff.
		assertEquals("#ff0000ff", ValueParser.colorToHex(Color.RED));
	}

	@Test
	public void rectsAreBottomUpAndNeedFourParts() {
		// x is divided by the width of 200 and y by the height of 100, with y flipped: top is 1 -
		// 80/100 = 0.2 and bottom is 1 - 20/100 = 0.8.
		RectF r = ValueParser.parseRect("10 20 110 80", 200, 100);
		assertEquals(0.05f, r.left, 1e-6);
		assertEquals(0.55f, r.right, 1e-6);
		assertEquals(0.2f, r.top, 1e-6);
		assertEquals(0.8f, r.bottom, 1e-6);
		assertNull(ValueParser.parseRect("1 2 3", 10, 10));
	}

	@Test
	public void romanNumeralsCoverOneTo3999() {
		assertEquals("MCMXCIV", ValueParser.toRoman(1994, false));
		assertEquals("xiv", ValueParser.toRoman(14, true));
		// Values above 3999 give an empty string.
		assertEquals("", ValueParser.toRoman(4000, false));
		assertEquals(-1, ValueParser.parseIntOrDefault("x", -1));
	}
}
