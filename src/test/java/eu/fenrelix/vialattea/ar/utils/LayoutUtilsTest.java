/*
 * Checks that LayoutUtils.CleanNumber drops leading zeros but keeps a single zero when the input
 * is all zeros.
 */
package eu.fenrelix.vialattea.ar.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutUtilsTest {

	@Test
	public void cleanNumberStripsOnlyLeadingZeros() {
		LayoutUtils lu = new LayoutUtils(0);
		assertEquals("100", lu.CleanNumber("00100"));
		assertEquals("7", lu.CleanNumber("007"));
		// An input of only zeros leaves "0", not an empty string.
		assertEquals("0", lu.CleanNumber("000"));
	}
}
