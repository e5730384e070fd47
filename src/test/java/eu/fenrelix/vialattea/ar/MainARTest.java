/*
 * Drives MainAR under Robolectric with a shadow location manager, accelerometer and magnetometer.
 * It checks the first POI load, the labels and radar markers drawn, touches on labels, the radius
 * bar, the exit dialog, the location-settings prompt and the services started. start holds the
 * background ServerJobs tasks and runs them until the loading dialog is gone. stand then feeds a
 * GPS fix and sensor events and advances the main looper so the overlay is redrawn, and drawn
 * reads the result by reflection from the DrawOnTop view. Statics in Globals, LibARConstants and
 * SensorsUtils outlive each activity, so resetStatics restores them after every test.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import eu.fenrelix.arlib.baseclasses.DrawOnTop;
import eu.fenrelix.arlib.baseclasses.Preview;
import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.BitBean;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.arlib.utils.SensorsUtils;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.service.NotificationService;
import eu.fenrelix.vialattea.ar.utils.map.MapTrackOverlay;

import it.obvaria.gpslib.service.ServiceGPSListener;

/** The AR main screen: first POI load, labels and radar, touches, radius, exit, location settings, services. */
@RunWith(RobolectricTestRunner.class)
public class MainARTest {

	/**
	 * Kept so resetStatics can put back the default uncaught exception handler, so that a handler
	 * replaced during a test does not carry over to later tests.
	 */
	private Thread.UncaughtExceptionHandler m_handler;
	private Application m_app;
	private LocationManager m_lm;
	private SensorManager m_sm;
	private Sensor m_acc;
	private Sensor m_mag;

	@Before
	public void setUp() {
		m_handler = Thread.getDefaultUncaughtExceptionHandler();
		m_app = RuntimeEnvironment.getApplication();
		m_lm = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		m_sm = (SensorManager) m_app.getSystemService(Context.SENSOR_SERVICE);
		m_acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		m_mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Sensors are registered and GPS is enabled before any activity is built, so MainAR finds
		// them on start. missingLocalizationOffersTheLocationSettings turns the providers off
		// again before calling start.
		shadowOf(m_sm).addSensor(m_acc);
		shadowOf(m_sm).addSensor(m_mag);
		shadowOf(m_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void resetStatics() {
		Thread.setDefaultUncaughtExceptionHandler(m_handler);
		// The bean's location and azimuth are cleared before it is dropped, so any reference still
		// held to the same object carries nothing into the next test.
		if (Globals.getSensors() != null) {
			Globals.getSensors().setLocation(null);
			Globals.getSensors().setAzimuth(0);
		}
		Globals.setSensors(null);
		Globals.setMaxMHZ(0);
		Globals.setOnCloseDialog(false);
		Globals.setForceClose(false);
		Globals.setDownloadInProgress(false);
		Globals.setMinutesRefreshPOIs(0);
		LibARConstants.CURRENT_LOCATION_SOURCE = LibARConstants.LOCATION_SOURCE_NONE;
		// Back to 100 ms between sensor reads and 10 loops between grid refreshes.
		SensorsUtils.setRetrieveSensorsValuesIntervalMillis(100);
		SensorsUtils.setLoopsUntilRefreshGrid(10);
	}

	private static void idle(long _millis) {
		// Advances the paused main looper's clock by the given span, running every task that falls
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
	}

	/** Starts MainAR on an empty database and waits for the bundled POIs to be loaded in the background. */
	private MainAR start() throws InterruptedException {
		// Held tasks stay queued until idleUntil runs them. MainAR clears m_ProgressDialog when
		// the first POI load ends, so its becoming null marks the load as done. A false result
		// fails the test with the given message.
		ServerJobs.holdTasks();
		MainAR main = Robolectric.buildActivity(MainAR.class).setup().get();
		assertTrue("first POI load still running", ServerJobs.idleUntil(() -> main.m_ProgressDialog == null));
		return main;
	}

	/** Observer at (lat, lon) with the camera looking north (0) or south (180), held in landscape. */
	private void stand(double _lat, double _lon, boolean _north) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(_lat);
		fix.setLongitude(_lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(m_lm).simulateLocation(fix);
		for (int i = 0; i < 30; i++) {
			// The events match azimuthFor in SensorsUtilsTest: gravity along +X for landscape, -30
			// on X as the downward dip, and a Z part of -20 to face north or +20 to face south.
			shadowOf(m_sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(m_acc, new float[] { 9.8f, 0, 0 }).build(), m_acc);
			shadowOf(m_sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(m_mag, new float[] { -30f, 0, _north ? -20f : 20f }).build(), m_mag);
		}
		// 300 ms spans three of the 100 ms sensor-read intervals set in resetStatics.
		idle(300);
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, BitBean> drawn(Activity _main, String _field) throws Exception {
		// Child 0 of the content view is the camera Preview and child 1 is the DrawOnTop overlay.
		// The named private field is read by reflection, so renaming it in DrawOnTop breaks these
		// tests.
		ViewGroup content = _main.findViewById(android.R.id.content);
		DrawOnTop draw = (DrawOnTop) content.getChildAt(1);
		java.lang.reflect.Field f = DrawOnTop.class.getDeclaredField(_field);
		f.setAccessible(true);
		return (Hashtable<String, BitBean>) f.get(draw);
	}

	/** A finger on a label drawn over the camera view, which must lie within the screen's height: the middle of its part on the screen. */
	private static void touch(Activity _main, BitBean _label) {
		Preview preview = (Preview) ((ViewGroup) _main.findViewById(android.R.id.content)).getChildAt(0);
		DisplayMetrics screen = _main.getResources().getDisplayMetrics();
		assertTrue("label above the screen", _label.getPosY() >= 0);
		assertTrue("label below the screen", _label.getPosY() + _label.getBitmap().getHeight() <= screen.heightPixels);
		// A label may run past the left or right edge, so x is the middle of its part clipped to
		// [0, width]. For example, posX -40, bitmap width 200 and a screen 800 wide give (0 + 160)
		// / 2 = 80.
		float x = (Math.max(_label.getPosX(), 0) + Math.min(_label.getPosX() + _label.getBitmap().getWidth(), screen.widthPixels)) / 2f;
		float y = _label.getPosY() + _label.getBitmap().getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The tap goes to the Preview view, not the overlay: a down and an up at the same point,
		// 50 ms apart.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static TreeSet<String> keys(Map<String, ?> _map) {
		// Sorted copies make key comparisons independent of Hashtable order.
		return new TreeSet<String>(_map.keySet());
	}

	private static TreeSet<String> set(String... _values) {
		return new TreeSet<String>(Arrays.asList(_values));
	}

	@Test
	public void firstStartLoadsTheBundledPOIsIntoTheEmptyDatabase() throws Exception {
		MainAR main = start();

		// The first dialog shown is the loading progress dialog, closed once the load ends. The
		// latest alert is the one left showing after it.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertEquals("Loading POIs, please wait ...", shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("Initial POIs setup completed."));

		assertTrue(new File(ProjectConstants.FOLDER_SDCARD + "/VialatteaAR/gps").isDirectory());
		assertTrue(new File(ProjectConstants.FOLDER_SDCARD + "/VialatteaAR/tmp").isDirectory());
		DBClass db = new DBClass(main);
		// Both GPS track tables exist, and the bundled file gives 14 points and 3 point types.
		assertEquals("2", db.FastExecuteQuery("select count(*) n from sqlite_master where name in ('GpsTrkTesta', 'GpsTrkRighe')").get(0).get("n"));
		assertEquals("14", db.FastExecuteQuery("select count(*) n from Point").get(0).get("n"));
		ArrayList<Hashtable<String, String>> types = db.FastExecuteQuery("select id_pointtype, description from PointTypeDescription order by sort_field");
		assertEquals(3, types.size());
		assertEquals("1", types.get(0).get("id_pointtype"));
		assertEquals("Lifts", types.get(0).get("description"));
		assertEquals("13", types.get(2).get("id_pointtype"));
		Hashtable<String, String> conf = db.FastExecuteQuery("select lastPOIupdate, updateStartUp from Configuration").get(0);
		// The row's keys come back lowercase, lastpoiupdate and updatestartup, though the query
		// names lastPOIupdate.
		assertEquals("201301150800", conf.get("lastpoiupdate"));
		assertEquals("1", conf.get("updatestartup"));

		// the map button's map draws the red run beneath its markers, a point for each line of the 8-line edge files
		main.findViewById(R.id.btnMappa).performClick();
		// The started intent is handed to a MappaPOI built here, since Robolectric only records
		// the start.
		MappaPOI map = Robolectric.buildActivity(MappaPOI.class, shadowOf(main).getNextStartedActivity()).setup().get();
		java.lang.reflect.Field run = MapTrackOverlay.class.getDeclaredField("m_points");
		run.setAccessible(true);
		// Overlay 0 is the track, drawn first and so beneath the markers; its private m_points
		// list is read by reflection.
		assertEquals("red run on the map", 8, ((ArrayList<?>) run.get(map.m_mapView.getOverlays().get(0))).size());
	}

	@Test
	public void startStartsTheServicesAndStopsTheIdleGpsService() throws Exception {
		ServiceGPSListener gps = Robolectric.buildService(ServiceGPSListener.class).create().get();
		// The binder is registered before start, so MainAR's bind to ServiceGPSListener reaches
		// this service instance.
		shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, ServiceGPSListener.class), gps.onBind(null));
		MainAR main = start();

		// NotificationService is started first, then ServiceGPSListener. One connection is unbound
		// afterwards, and the GPS service has stopped itself.
		assertEquals(NotificationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(ServiceGPSListener.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(m_app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(gps).isStoppedBySelf());
	}

	@Test
	public void locationAndSensorsGiveLabelsAndRadarMarkersForThePOIsInRange() throws Exception {
		MainAR main = start();
		// 700 m south of the Sestriere lifts, looking north; the other ski areas are 8 to 10 km away
		stand(44.9500, 6.8790, true);
		// Labels are keyed POI plus the point id, and radar markers RadarMarker plus the id.
		assertEquals(set("POI101", "POI102", "POI103", "POI104"), keys(drawn(main, "m_layoutBitmaps")));
		assertEquals(set("RadarMarker101", "RadarMarker102", "RadarMarker103", "RadarMarker104"), keys(drawn(main, "m_radarMarkers")));

		// looking south: the lifts leave the camera view but stay on the radar
		stand(44.9500, 6.8790, false);
		assertTrue(drawn(main, "m_layoutBitmaps").isEmpty());
		assertEquals(4, drawn(main, "m_radarMarkers").size());
	}

	@Test
	public void theLabelsDrawOrderHoldsOnlyThePOIsNowInRange() throws Exception {
		MainAR main = start();
		stand(44.9500, 6.8790, true);
		// m_sortedVisiblePOIList is keyed by draw position, 0 to 3 for the four lifts in view.
		assertEquals(set("0", "1", "2", "3"), keys(drawn(main, "m_sortedVisiblePOIList")));
		// a second later, 4.5 km further north: no POI is in range
		idle(1000);
		stand(44.9900, 6.8790, true);
		// The list is rebuilt for the new fix rather than keeping the earlier entries.
		assertTrue(drawn(main, "m_sortedVisiblePOIList").isEmpty());
	}

	@Test
	public void widerRadiusShowsFarSkiAreasWhoseLabelOpensTheSkiAreaList() throws Exception {
		MainAR main = start();
		// halfway between Sestriere (3.5 km south) and Sauze d'Oulx (4 km north), looking south
		stand(44.9900, 6.8790, false);
		// At the opening radius neither ski area is within reach, so the radar is empty.
		assertTrue(drawn(main, "m_radarMarkers").isEmpty());

		main.findViewById(R.id.btnRadius).performClick();
		SeekBar seek = main.findViewById(R.id.seekBar);
		// The bar has 24 steps, 0 to 23, and opens at step 10.
		assertEquals(23, seek.getMax());
		assertEquals(10, seek.getProgress());
		seek.setProgress(13); // 5.5 km; beyond 3 km a ski area shows as one entry
		// setProgress alone does not call onStopTrackingTouch, so the test calls it as a finished
		// drag would; the bar is gone afterwards.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertNull(main.findViewById(R.id.seekBar));
		idle(300);
		// Beyond 3 km markers are keyed by ski area name, and only Sestriere, to the south, has a
		// label in view.
		assertEquals(set("RadarMarkerSauze d'Oulx", "RadarMarkerSestriere"), keys(drawn(main, "m_radarMarkers")));
		assertEquals(set("SKIAREASestriere"), keys(drawn(main, "m_layoutBitmaps")));

		touch(main, drawn(main, "m_layoutBitmaps").get("SKIAREASestriere"));
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(SchedaSkiArea.class.getName(), list.getComponent().getClassName());
		// The ski area label opens SchedaSkiArea with the area's name as the checked extra.
		assertEquals("Sestriere", list.getStringExtra("skiarea"));
	}

	@Test
	public void touchOnALiftLabelOpensItsCard() throws Exception {
		MainAR main = start();
		// just north of the nursery lift, looking south: only its label is in view
		stand(44.9595, 6.8761, false);
		BitBean label = drawn(main, "m_layoutBitmaps").get("POI103");
		assertEquals(1, drawn(main, "m_layoutBitmaps").size());
		touch(main, label);

		Intent card = shadowOf(main).getNextStartedActivity();
		assertEquals(SchedaPOI.class.getName(), card.getComponent().getClassName());
		// The card intent carries the lift's name, description, status, ski area and type code,
		// with an empty image url.
		assertEquals("Nursery drag lift", card.getStringExtra("impianto"));
		assertEquals("Short drag lift for beginners.", card.getStringExtra("dati"));
		assertEquals("open", card.getStringExtra("status"));
		assertEquals("", card.getStringExtra("imgurl"));
		assertEquals("Sestriere", card.getStringExtra("skiarea"));
		assertEquals("1", card.getStringExtra("tipo_impianto"));
	}

	@Test
	public void backOpensTheExitDialogWhoseOkClosesAndCancelStays() throws Exception {
		MainAR main = start();
		// Both the down and the up of Back are sent, as one full key press.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The exit dialog is started for a result, and MainAR does not finish on Back alone.
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DialogUscita.class.getName(), ask.getComponent().getClassName());
		assertFalse(main.isFinishing());

		DialogUscita cancel = Robolectric.buildActivity(DialogUscita.class, ask).setup().get();
		cancel.findViewById(R.id.dialogBtnAnnulla).performClick();
		assertTrue(cancel.isFinishing());
		// Cancel's result is passed back by hand, and MainAR stays open.
		shadowOf(main).receiveResult(ask, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
		assertFalse(main.isFinishing());

		DialogUscita ok = Robolectric.buildActivity(DialogUscita.class, ask).setup().get();
		ok.findViewById(R.id.dialogBtnOK).performClick();
		// OK finishes with result code 111, and receiving that result makes MainAR finish.
		assertEquals(111, shadowOf(ok).getResultCode());
		shadowOf(main).receiveResult(ask, shadowOf(ok).getResultCode(), shadowOf(ok).getResultIntent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aDestroyedScreenLeavesNoWorkScheduled() throws Exception {
		ServerJobs.holdTasks();
		ActivityController<MainAR> main = Robolectric.buildActivity(MainAR.class).setup();
		assertTrue("first POI load still running", ServerJobs.idleUntil(() -> main.get().m_ProgressDialog == null));
		// The whole lifecycle down to destroy runs before the looper is advanced 5 s.
		main.pause().stop().destroy();
		idle(5000);
		// Duration.ZERO from getNextScheduledTaskTime means no task is left queued on the main
		// looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void missingLocalizationOffersTheLocationSettings() throws Exception {
		// Both providers are off, so no location source is available when start runs.
		shadowOf(m_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(m_lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainAR main = start();
		// The prompt is checked after 4 s of looper time.
		idle(4000);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Localization unavailable, tap Ok to open Localization Settings", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs tasks already due, so anything posted by the click runs before the check.
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		View gps = main.findViewById(R.id.btnGps);
		// With no location the GPS button's container is shown, and the button opens the same
		// settings screen.
		assertEquals(View.VISIBLE, ((View) gps.getParent()).getVisibility());
		gps.performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
