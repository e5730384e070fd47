/*
 * Robolectric tests of the base screens. The map screen's SOS dialog is checked with the same
 * scenario that CustomActivitySosTest runs on MainAR. The second test checks that the map, plain,
 * social-sharing and exit screens each return false from onKeyDown for a volume key, which means
 * the key is left to the system.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import eu.fenrelix.vialattea.ar.DialogUscita;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map screens' SOS dialog, and the keys that the base screens leave to the system. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

	/** A dialog that could not be built (no reasons yet) or that Back closed does not stop the next SOS. */
	@Test
	public void mapSosOpensAgainAfterAFailedOpeningAndAfterBack() {
		CustomMapActivity map = Robolectric.buildActivity(CustomMapActivity.class).setup().get();
		// A location with only a provider set. ShowSOSDialog is given this location directly, so
		// the test does not depend on a GPS fix.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// sosOpensAgain runs this lambda three times: with no reasons, with one reason, and again
		// after Back.
		CustomActivitySosTest.sosOpensAgain(map, () -> map.ShowSOSDialog(here));
	}

	@Test
	public void keysOtherThanBackAndMenuAreLeftToTheSystem() {
		// One event is reused for every screen. Each screen is built and fully started by setup()
		// before onKeyDown is called.
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Robolectric.buildActivity(CustomMapActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(CustomActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(CustomFacebookActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(DialogUscita.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}
}
