/*
 * Checks the credits screen: its version line shows the version stored in SoftwareVersion, and its
 * last-update line shows the date of the bundled POI data, or "n. a." when no POI data was loaded.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The credits card: the version Startup recorded and the date of the last POI update. */
@RunWith(RobolectricTestRunner.class)
public class SchedaCreditsTest {

	/**
	 * Stores the versionName from the package manifest, as Startup does; the credits screen reads
	 * it from SoftwareVersion, so this must run before the activity is built.
	 */
	@Before
	public void setUp() throws Exception {
		// as Startup records it
		SoftwareVersion.setVersion(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName);
	}

	@After
	public void tearDown() {
		// SoftwareVersion holds a static value, so clearing it keeps the version from leaking into
		// other test classes in the same process.
		SoftwareVersion.setVersion("");
	}

	private static String text(Activity _a, int _id) {
		return ((TextView) _a.findViewById(_id)).getText().toString();
	}

	@Test
	public void showsTheVersionAndTheDateOfTheLastPoiUpdate() {
		// Loads the bundled POI data, which supplies the last-update date; without it the second
		// test's "n. a." text appears.
		BundledPois.load(RuntimeEnvironment.getApplication());
		Activity credits = Robolectric.buildActivity(SchedaCredits.class).setup().get();
		assertEquals("version 1.0", text(credits, R.id.txtVersion));
		assertEquals("data updated on 15 january 2013 8:00", text(credits, R.id.txtLastUpdate));
	}

	@Test
	public void withoutAPoiUpdateTheDateIsNotAvailable() {
		Activity credits = Robolectric.buildActivity(SchedaCredits.class).setup().get();
		assertEquals("data updated on n. a.", text(credits, R.id.txtLastUpdate));
	}
}
