/*
 * Runs the same FormatNumber checks as LibUtilsTest, against MiscUtils.
 */
package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Number rounding; the folder and zip helpers are checked in it.cap.java.ZipHelpersTest. */
public class MiscUtilsTest {

	@Test
	public void roundsWithCarry() {
		MiscUtils u = new MiscUtils();
		assertEquals("2.40", u.FormatNumber("2.399", 2, true));
		assertEquals("3", u.FormatNumber("2.7", 0, true));
		assertEquals(12, u.FormatNumber(12, 2, true));
		assertEquals(12L, u.FormatNumber(12L, 2, false));
		// 0.00001 to 2 places rounds down to 0.0 in the double overload.
		assertEquals(0.0, u.FormatNumber(0.00001, 2, false), 0);
	}
}
