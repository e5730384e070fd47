package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static it.cap.java.CapUtilsTest.zip;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Number rounding and the folder and zip helpers; the folders are given relative to the working folder. */
public class MiscUtilsTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder(new File("target"));

	@Test
	public void roundsWithCarry() {
		MiscUtils u = new MiscUtils();
		assertEquals("2.40", u.FormatNumber("2.399", 2, true));
		assertEquals("3", u.FormatNumber("2.7", 0, true));
		assertEquals(12, u.FormatNumber(12, 2, true));
		assertEquals(12L, u.FormatNumber(12L, 2, false));
		assertEquals(0.0, u.FormatNumber(0.00001, 2, false), 0);
	}

	@Test
	public void zipsReportAFailedSubfolderAndLeaveTheArchiveOut() throws Exception {
		MiscUtils u = new MiscUtils();
		File dir = m_tmp.newFolder("src");
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.write(new File(sub, "b.txt").toPath(), "b".getBytes());
		assertEquals(1, u.ZipFiles(dir.getPath(), "out.zip", ""));
		assertEquals("b.txt||a.txt|", u.GetZipFileList(dir.getPath() + "/out.zip"));
		assertEquals(1, u.ZipSomeFiles(dir.getPath(), "some.zip", "", ""));
		assertFalse(u.GetZipFileList(dir.getPath() + "/some.zip").contains("some.zip"));
		Files.createSymbolicLink(new File(sub, "gone.txt").toPath(), new File(dir, "nowhere").toPath());
		assertEquals(0, u.ZipFiles(dir.getPath(), "out.zip", ""));
		assertEquals(0, u.ZipSomeFiles(dir.getPath(), "some.zip", "", ".txt"));
	}

	@Test
	public void listsMissingFoldersAsEmptyAndKeepsSimilarEntryNames() throws Exception {
		MiscUtils u = new MiscUtils();
		String missing = m_tmp.getRoot().getPath() + "/missing";
		assertEquals("", u.GetFileList(missing));
		assertEquals("", u.GetFileList(missing, ".txt"));
		assertEquals("", u.GetDirList(missing));
		assertEquals(1, u.DeleteFiles(missing, ".txt"));
		String z = zip(m_tmp.newFile("z.zip"), "ab.txt", "b.txt", "x/ab/c.txt", "ab/c.txt").getPath();
		assertEquals("ab.txt|b.txt|x/ab/c.txt|ab/c.txt|", u.GetZipFileList(z, true));
		assertEquals("ab.txt|b.txt|c.txt|", u.GetZipFileList(z));
		assertEquals("x/ab|ab|", u.GetZipDirList(z));
	}

	@Test
	public void unzipsIntoAMissingRelativeFolder() throws Exception {
		MiscUtils u = new MiscUtils();
		File zips = m_tmp.newFolder("zips");
		zip(new File(zips, "z.zip"), "a.txt", "sub/b.txt");
		String root = m_tmp.getRoot().getPath();
		assertEquals(1, u.UnZipFiles(zips.getPath(), root + "/all"));
		assertEquals(1, u.UnZipFile(zips.getPath(), "z.zip", root + "/one"));
		assertEquals(1, u.UnZipFile(zips.getPath(), "z.zip", root + "/some", ".txt"));
		for (String d : new String[] { "all", "one", "some" })
			assertTrue(new File(root, d + "/a.txt").isFile() && new File(root, d + "/sub/b.txt").isFile());
		assertEquals(1, u.MakeDirectory(root + "/m/n"));
		assertTrue(new File(root, "m/n").isDirectory());
	}
}
