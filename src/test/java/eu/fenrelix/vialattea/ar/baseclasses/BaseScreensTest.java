package eu.fenrelix.vialattea.ar.baseclasses;

import static eu.fenrelix.vialattea.ar.ServerJobs.update;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import eu.fenrelix.vialattea.ar.DialogUscita;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The map screens' SOS dialog, and the keys that the base screens leave to the system. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

	/** A dialog that could not be built (no reasons yet) or that Back closed does not stop the next SOS. */
	@Test
	public void mapSosOpensAgainAfterAFailedOpeningAndAfterBack() {
		CustomMapActivity map = Robolectric.buildActivity(CustomMapActivity.class).setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		Dialog before = ShadowDialog.getLatestDialog();
		map.ShowSOSDialog(here);
		assertSame(before, ShadowDialog.getLatestDialog());

		update(map, "insert into RichiesteSoccorso (cod_richiesta, desc_richiesta, ordinamento) values (?, ?, ?)", 1, "Injury", 1);
		map.ShowSOSDialog(here);
		Dialog sos = ShadowDialog.getLatestDialog();
		assertNotSame(before, sos);
		assertTrue(sos.isShowing());

		sos.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sos.isShowing());
		map.ShowSOSDialog(here);
		assertNotSame(sos, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void keysOtherThanBackAndMenuAreLeftToTheSystem() {
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Robolectric.buildActivity(CustomMapActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(CustomActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(CustomFacebookActivity.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		assertFalse(Robolectric.buildActivity(DialogUscita.class).setup().get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}
}
