/*
 * Checks GraphicAnnotRenderer's ValueReader on a buffer of three commands. readValues parses the
 * signed numbers after a command letter up to the end of the line, returns how many it saw and
 * leaves position on the next command letter.
 */
package com.ralralio.common.utility;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored drawing commands as AnnotationCanvas reads them back to redraw a page. */
@RunWith(RobolectricTestRunner.class)
public class GraphicAnnotRendererTest {
	@Test
	public void readerTakesSignedValuesOfOneLineAndKeepsAtMostSix() {
		byte[] data = "R -5 10 320 442\np 0 4 255 1 2 3 9\ns\n".getBytes(StandardCharsets.US_ASCII);
		GraphicAnnotRenderer.ValueReader reader = new GraphicAnnotRenderer().reader;
		// Position 1 skips the R letter, so reading starts at the space before -5.
		reader.position = 1;
		assertEquals(4, reader.readValues(data));
		assertArrayEquals(new int[] { -5, 10, 320, 442 }, java.util.Arrays.copyOf(reader.values, 4));
		assertEquals('p', data[reader.position++]);
		// All seven numbers are counted, but only the first six are kept in values.
		assertEquals(7, reader.readValues(data));
		assertArrayEquals(new int[] { 0, 4, 255, 1, 2, 3 }, reader.values);
		assertEquals('s', data[reader.position++]);
		assertEquals(0, reader.readValues(data));
		assertEquals(data.length, reader.position);
	}
}
