/*
 * Checks CapUtils number rounding, a print helper called with a delimiter absent from the text,
 * and FileExists on a folder that does not exist. The folder is created under a temporary
 * directory inside target.
 */
package it.cap.java;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Number rounding and file checks; the folder and zip helpers are checked in ZipHelpersTest. */
public class CapUtilsTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder(new File("target"));

	/**
	 * The test fails if these calls take more than 10 seconds in total.
	 */
	@Test(timeout = 10000)
	public void roundsWithCarryAndPrintsChunksWithoutDelimiter() {
		CapUtils u = new CapUtils();
		// 1.96 at one decimal carries into the units digit and gives "2.0".
		assertEquals("2.0", u.FormatNumber("1.96", 1));
		assertEquals("3", u.FormatNumber("2.7", 0));
		assertEquals("12", u.FormatNumber("12", 0));
		// The int and long overloads return 12 unchanged.
		assertEquals(12, u.FormatNumber(12, 2));
		assertEquals(12L, u.FormatNumber(12L, 2));
		assertEquals(0.0, u.FormatNumber(0.00001, 2), 0);
		// The text contains no ";", and the test passes only if this call returns within the
		// timeout.
		CapUtils.SystemOutPrintln("no delimiter here", ";");
	}

	@Test
	public void findsNoFileInAMissingFolder() {
		assertEquals(0, new CapUtils().FileExists(m_tmp.getRoot().getPath() + "/missing", "a.txt"));
	}
}
