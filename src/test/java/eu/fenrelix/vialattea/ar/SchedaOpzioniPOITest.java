/*
 * Drives the options screen opened from the map and checks the values it shows on open. Back
 * writes the changed values to the Configuration and GPSConfig tables and to Globals. The chosen
 * POI type goes into ProjectConstants, and the map redraws for that type on its next resume. The
 * refresh buttons count a download request and close the screen only while a network is active.
 * Every test loads the bundled POIs first, and the statics it changes are reset afterwards.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.DBUtils;

import it.obvaria.gpslib.db.LibDBClass;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The options screen: settings read from and saved to Configuration and GPSConfig, the POI type, the refresh requests. */
@RunWith(RobolectricTestRunner.class)
public class SchedaOpzioniPOITest {

	@Before
	public void setUp() {
		// The type spinner and the settings rows come from the bundled database, so it must be
		// loaded before any screen is built.
		BundledPois.load(RuntimeEnvironment.getApplication());
	}

	/**
	 * These statics outlive the activity, so the POI type, the refresh period and the download
	 * counter go back to their start values; the second test counts requests from 0.
	 */
	@After
	public void tearDown() {
		ProjectConstants.setWantedIdPOIType("1");
		Globals.setMinutesRefreshPOIs(0);
		Globals.setDownloadPOIRequest(0);
	}

	/**
	 * Only for ToggleButton ids; any other view type makes the cast fail.
	 */
	private static boolean checked(Activity _a, int _id) {
		return ((ToggleButton) _a.findViewById(_id)).isChecked();
	}

	/**
	 * Uses performClick rather than setChecked, so the screen's own click listener runs, as it
	 * would on a tap.
	 */
	private static void toggle(Activity _a, int _id) {
		_a.findViewById(_id).performClick();
	}

	@Test
	public void backSavesTheOptionsAndTheNewPoiTypeReachesTheMap() {
		// The map controller is kept so that the map can be paused and resumed after the options
		// are saved.
		ActivityController<MappaPOI> mapController = Robolectric.buildActivity(MappaPOI.class).setup();
		MappaPOI map = mapController.get();
		// The options screen is opened from the intent the map's config button starts, not built
		// directly, so the path from the map is covered too.
		map.findViewById(R.id.btnConf).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		Activity opt = Robolectric.buildActivity(SchedaOpzioniPOI.class, intent).setup().get();

		Spinner types = (Spinner) opt.findViewById(R.id.spinnerPOIVis);
		// The spinner rows are Hashtables from the POI type table; their order gives position 1
		// the id "3", which is chosen below.
		assertEquals(3, types.getCount());
		String[] ids = { "1", "3", "13" };
		for (int i = 0; i < 3; i++) {
			assertEquals(ids[i], ((Hashtable<?, ?>) types.getItemAtPosition(i)).get("id_pointtype"));
		}
		// These defaults come from the bundled Configuration and GPSConfig rows; they are asserted
		// first so that each change below is known to flip a value.
		assertEquals(0, types.getSelectedItemPosition());
		assertTrue(checked(opt, R.id.toggleUpdateOnStartup));
		assertFalse(checked(opt, R.id.toggleEnabledLiveUpdate));
		assertTrue(checked(opt, R.id.togglePushMessaging));
		assertEquals("5 minutes", ((Spinner) opt.findViewById(R.id.spinnerFrequency)).getSelectedItem());
		assertEquals(5, ((SeekBar) opt.findViewById(R.id.seekBarLivelloDettaglio)).getProgress());
		assertTrue(checked(opt, R.id.toggleSoundEffects));
		assertTrue(checked(opt, R.id.toggleAutoPausa));
		assertEquals(2, ((SeekBar) opt.findViewById(R.id.seekBarLivelloAutopausa)).getProgress());

		// Position 1 is the type with id "3".
		types.setSelection(1);
		toggle(opt, R.id.toggleUpdateOnStartup);
		toggle(opt, R.id.toggleEnabledLiveUpdate);
		toggle(opt, R.id.togglePushMessaging);
		// The next-startup toggle starts off, so one click turns it on and it is saved as "1".
		assertFalse(checked(opt, R.id.toggleOnNextStartup));
		toggle(opt, R.id.toggleOnNextStartup);
		((Spinner) opt.findViewById(R.id.spinnerFrequency)).setSelection(0);
		((SeekBar) opt.findViewById(R.id.seekBarLivelloDettaglio)).setProgress(3);
		toggle(opt, R.id.toggleSoundEffects);
		((SeekBar) opt.findViewById(R.id.seekBarLivelloAutopausa)).setProgress(4);
		// Back both saves and finishes; the database rows are read only after this.
		opt.findViewById(R.id.btnBack).performClick();
		assertTrue(opt.isFinishing());

		ArrayList<Hashtable<String, String>> conf = new DBClass(opt).FastExecuteQuery("select * from Configuration");
		// Each flipped toggle is saved as the opposite of its start value: update-on-startup was
		// on and becomes "0", live update was off and becomes "1", push messaging was on and
		// becomes "0".
		assertEquals("0", DBUtils.getFirstValue(conf, "updatestartup"));
		assertEquals("1", DBUtils.getFirstValue(conf, "liveupdateenabled"));
		assertEquals("0", DBUtils.getFirstValue(conf, "livenotificationsupdateenabled"));
		// Frequency position 0 is stored as "1"; it also sets the refresh period to 60000 ms, that
		// is 1 minute × 60 × 1000.
		assertEquals("1", DBUtils.getFirstValue(conf, "liveupdatefrequency"));
		assertEquals("1", DBUtils.getFirstValue(conf, "fullpoiupdateonnextstartup"));
		ArrayList<Hashtable<String, String>> gps = new LibDBClass(opt).FastExecuteQuery("select * from GPSConfig");
		assertEquals("3", DBUtils.getFirstValue(gps, "detail_level"));
		assertEquals("0", DBUtils.getFirstValue(gps, "sound_effects"));
		// Auto-pause was not toggled, so it keeps its start value "1", while its level follows the
		// seek bar to "4".
		assertEquals("1", DBUtils.getFirstValue(gps, "auto_pause"));
		assertEquals("4", DBUtils.getFirstValue(gps, "auto_pause_level"));
		assertEquals(60000L, Globals.getMillisRefreshPOIs());

		// what MainAR.onResume compares to reload, and what the map shows on its resume
		assertEquals("3", ProjectConstants.getWantedIdPOIType());
		// Resuming the map makes it read the new type and redraw; the bundled data has 2 points of
		// that type.
		mapController.pause().resume();
		assertEquals(2, MappaPOITest.markers(map.m_mapView));
	}

	@Test
	public void refreshButtonsAskForADownloadOnlyWhenOnline() {
		// Robolectric starts with an active network, so the saved NetworkInfo is what brings the
		// connection back later.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Activity opt = Robolectric.buildActivity(SchedaOpzioniPOI.class).setup().get();
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the full refresh only shows a toast: the request counter stays 0
		// and the screen stays open.
		shadowOf(cm).setActiveNetworkInfo(null);
		opt.findViewById(R.id.txtRefreshFull).performClick();
		assertEquals("An internet connection is needed to proceed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Globals.getDownloadPOIRequested());
		assertFalse(opt.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the delta refresh adds one request and closes the screen.
		opt.findViewById(R.id.imgRefreshDelta).performClick();
		assertEquals(1, Globals.getDownloadPOIRequested());
		assertTrue(opt.isFinishing());

		// The previous screen has finished, so a new one is built; the full refresh raises the
		// counter from 1 to 2, and requests add up.
		opt = Robolectric.buildActivity(SchedaOpzioniPOI.class).setup().get();
		opt.findViewById(R.id.txtRefreshFull).performClick();
		assertEquals(2, Globals.getDownloadPOIRequested());
		assertTrue(opt.isFinishing());
	}
}
