/*
 * Runs the same test bodies once for each utility class. The instance comes from a public
 * no-argument constructor, and call() picks a method by name and by argument types. Archives are
 * either built by zip() or produced by the classes themselves. Every path sits under a
 * TemporaryFolder inside target.
 */
package it.cap.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import it.obvaria.gpslib.utils.LibUtils;
import it.obvaria.gpslib.utils.MiscUtils;

/**
 * The folder and zip helpers, which CapUtils, LibUtils and MiscUtils each carry under the same names
 * and parameters, so one set of checks runs on each; the folders are given relative to the working folder.
 */
@RunWith(Parameterized.class)
public class ZipHelpersTest {

	@Parameters(name = "{0}")
	public static Object[] utilityClasses() {
		// One run per class, named after the class through {0}.
		return new Object[] { CapUtils.class, LibUtils.class, MiscUtils.class };
	}

	@Parameter
	public Class<?> m_class;

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder(new File("target"));

	private Object m_utils;

	@Before
	public void createUtils() throws Exception {
		// Each class needs a public no-argument constructor, or this step fails before any test
		// runs.
		m_utils = m_class.getConstructor().newInstance();
	}

	/** Calls the public method of that name whose parameters take these arguments. */
	private Object call(String name, Object... args) throws Exception {
		// getMethods also returns inherited public methods, and the first one that fits is
		// invoked. Two overloads with the same count of parameters are told apart only by their
		// types.
		for (Method m : m_class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean fits = m.getName().equals(name) && types.length == args.length;
			for (int i = 0; fits && i < types.length; i++)
				fits = types[i] == boolean.class ? args[i] instanceof Boolean : types[i].isInstance(args[i]);
			if (fits)
				return m.invoke(m_utils, args);
		}
		// If nothing fits, the call throws instead of returning null, so a missing or renamed
		// method fails the test.
		throw new NoSuchMethodException(m_class.getName() + "." + name);
	}

	private static File zip(File f, String... names) throws Exception {
		// Each entry holds the bytes of its own name. No separate folder entries are written, so
		// folders appear only as prefixes of entry names.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String n : names) {
			out.putNextEntry(new ZipEntry(n));
			out.write(n.getBytes());
		}
		out.close();
		return f;
	}

	@Test
	public void zipsReportAFailedSubfolderAndLeaveTheArchiveOut() throws Exception {
		File dir = m_tmp.newFolder("src");
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.write(new File(sub, "b.txt").toPath(), "b".getBytes());
		// 1 means success. The archive is written inside the folder being zipped. In the listing,
		// folder parts are dropped (sub/b.txt reads b.txt) and an empty name sits between the two
		// files.
		assertEquals(1, call("ZipFiles", dir.getPath(), "out.zip", ""));
		assertEquals("b.txt||a.txt|", call("GetZipFileList", dir.getPath() + "/out.zip"));
		assertEquals(1, call("ZipSomeFiles", dir.getPath(), "some.zip", "", ""));
		// The archive being written is not among its own entries.
		assertFalse(((String) call("GetZipFileList", dir.getPath() + "/some.zip")).contains("some.zip"));
		// A symlink to a missing file makes reading the subfolder fail, so both zip methods now
		// return 0.
		Files.createSymbolicLink(new File(sub, "gone.txt").toPath(), new File(dir, "nowhere").toPath());
		assertEquals(0, call("ZipFiles", dir.getPath(), "out.zip", ""));
		assertEquals(0, call("ZipSomeFiles", dir.getPath(), "some.zip", "", ".txt"));
	}

	@Test
	public void listsMissingFoldersAsEmptyAndKeepsSimilarEntryNames() throws Exception {
		String missing = m_tmp.getRoot().getPath() + "/missing";
		// A missing folder gives an empty string for every listing, while DeleteFiles reports 1
		// for it.
		assertEquals("", call("GetFileList", missing));
		assertEquals("", call("GetFileList", missing, ".txt"));
		assertEquals("", call("GetDirList", missing));
		assertEquals(1, call("DeleteFiles", missing, ".txt"));
		String z = zip(m_tmp.newFile("z.zip"), "ab.txt", "b.txt", "x/ab/c.txt", "ab/c.txt").getPath();
		// With true the full entry paths are kept. Without it only the last name is kept, so
		// x/ab/c.txt and ab/c.txt become one c.txt, and ab.txt is not confused with the folder ab.
		assertEquals("ab.txt|b.txt|x/ab/c.txt|ab/c.txt|", call("GetZipFileList", z, true));
		assertEquals("ab.txt|b.txt|c.txt|", call("GetZipFileList", z));
		assertEquals("x/ab|ab|", call("GetZipDirList", z));
	}

	@Test
	public void unzipsIntoAMissingRelativeFolder() throws Exception {
		File zips = m_tmp.newFolder("zips");
		zip(new File(zips, "z.zip"), "a.txt", "sub/b.txt");
		String root = m_tmp.getRoot().getPath();
		// None of the targets exists beforehand. The methods create them, and the sub folder too,
		// for sub/b.txt.
		assertEquals(1, call("UnZipFiles", zips.getPath(), root + "/all"));
		assertEquals(1, call("UnZipFile", zips.getPath(), "z.zip", root + "/one"));
		assertEquals(1, call("UnZipFile", zips.getPath(), "z.zip", root + "/some", ".txt"));
		for (String d : new String[] { "all", "one", "some" })
			assertTrue(new File(root, d + "/a.txt").isFile() && new File(root, d + "/sub/b.txt").isFile());
		// MakeDirectory creates both levels, m and then n, in one call.
		assertEquals(1, call("MakeDirectory", root + "/m/n"));
		assertTrue(new File(root, "m/n").isDirectory());
	}
}
