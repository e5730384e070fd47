/*
 * Runs the GPS recorder screen against a service instance built by Robolectric, feeding it
 * position fixes and battery levels and checking the temporary table, the saved tables, dialogs
 * and notifications. startService builds the service and registers its binder, so the recorder's
 * bind reaches that same instance; openRecorder then opens the portrait recorder. fix() advances
 * the main looper's clock before each location, so the spacing the service sees is the one asked
 * for. record() chains opening, first fix, start confirmation and a number of fixes. Every service
 * built is kept so tearDown can stop its timers and watchdog.
 */
package eu.fenrelix.vialattea.ar.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tracce.VediTracciaSuMappaPortrait;

import it.obvaria.gpslib.beans.DOPBean;
import it.obvaria.gpslib.service.ServiceGPSListener;
import it.obvaria.gpslib.utils.LibGpxUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The recorder bound to the GPS service. The service is instrumented so that its wall clock, which
 * spaces the accepted fixes, is Robolectric's clock; the GPS status events that LocationManager no
 * longer sends on this SDK are given to the service as LocationManager would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "it.obvaria.gpslib.service" })
public class ToolGPSRecorderTest {

	// about 20 m of latitude
	private static final double STEP = 0.00018;

	private final Application m_app = RuntimeEnvironment.getApplication();
	// Every service built, restarted ones included, so tearDown can cancel the timers of each.
	private final List<ServiceGPSListener> m_services = new ArrayList<ServiceGPSListener>();
	private LocationManager m_lm;
	private DBClass m_db;
	private ServiceGPSListener m_service;
	private ToolGPSRecorder m_recorder;
	// Latitude of the last fix; fix() moves it north, and the altitude is derived from it.
	private double m_lat = 45.0;

	@Before
	public void setUp() {
		m_db = TracksFixture.prepare(m_app);
		// 10 March 2024 09:00, Italy's time
		SystemClock.setCurrentTimeMillis(1710057600000L);
		// AsyncTasks run on the calling thread as soon as they are executed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		m_lm = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider enabled, the simulated locations reach the service's listener.
		shadowOf(m_lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The recorder shows this level as 80%.
		battery(80);
	}

	@After
	public void tearDown() {
		// the service's timers and watchdog live as long as the process; here they end with the test
		for (ServiceGPSListener s : m_services) {
			((Timer) ReflectionHelpers.getField(s, "mLiveTrackingTimer")).cancel();
			((Timer) ReflectionHelpers.getField(s, "mCurrentTrackDataTimer")).cancel();
			((ExecutorService) ReflectionHelpers.getField(s, "watchdogScheduler")).shutdownNow();
		}
		// Static fields outlive a test, so they are put back to 10 and true before the next one
		// runs.
		ServiceGPSListener.MAX_LOCATIONS_IN_RANGE = 10;
		ServiceGPSListener.use_geoid_correction = true;
		TracksFixture.restore();
	}

	private void battery(int level) {
		// Sticky, so later receivers of ACTION_BATTERY_CHANGED get this level at once; level over
		// a scale of 100 gives the percentage, so 3 means 3%.
		m_app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	/** The service as the system starts it; binding to it then hands over its binder. */
	private ServiceGPSListener startService() {
		Intent intent = new Intent(m_app, ServiceGPSListener.class);
		// Created and started once, with start id 1, as the system would start it.
		m_service = Robolectric.buildService(ServiceGPSListener.class, intent).create().startCommand(0, 1).get();
		m_services.add(m_service);
		// The activity's bindService then connects to this instance's own binder instead of
		// creating another service.
		shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, ServiceGPSListener.class), m_service.onBind(intent));
		return m_service;
	}

	private void openRecorder() {
		startService();
		m_recorder = Robolectric.buildActivity(ToolGPSRecorderPortrait.class).setup().get();
		// One second of main-looper time lets the binding and the screen's first updates run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private void click(int id) {
		m_recorder.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(int id) {
		return ((TextView) m_recorder.findViewById(id)).getText().toString();
	}

	/** A fix after the given seconds, steps of 20 m north of the last one, 1 m higher a step, 5 m accurate. */
	private void fix(int seconds, double steps) {
		// The clock moves before the location is built, so the fix's time and the service's wall
		// clock both advance by these seconds.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		m_lat += steps * STEP;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(m_lat);
		l.setLongitude(7.0);
		// 2000 plus the rounded step count above 45.0: at 45.00036, two steps, the altitude is
		// 2002; rounding keeps floating error from giving 2001.999.
		l.setAltitude(2000 + Math.round((m_lat - 45.0) / STEP));
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(m_lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Recorder open, a satellite fix, recording started and the given points taken. */
	private void record(int points) {
		openRecorder();
		// A first fix is reported so that starting does not ask about satellites; the low battery
		// test shows that it asks otherwise.
		m_service.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		click(R.id.btnRecordOrPause);
		assertEquals(m_app.getString(R.string.dialog_registrazione_gps_partita), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < points; i++) {
			// The first fix stays at 45.0, then each one moves a step, 4 s apart: three points
			// give 45.0, 45.00018 and 45.00036.
			fix(4, i == 0 ? 0 : 1);
		}
	}

	/** What the service's watchdog does every 30 s while recording: among others, keep the resume state. */
	private void watchdogTick() {
		// Thirty seconds pass first, as between two watchdog runs, and then the watchdog body runs
		// directly.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		((Runnable) ReflectionHelpers.getField(m_service, "Watchdog2")).run();
	}

	private int tmpPoints() {
		// Number of points in the temporary table that the recorder writes before a track is
		// saved.
		return new LibGpxUtils(m_app).getTempTableDataDetails().getNum_points();
	}

	@Test
	public void recordingFillsTmpGpsTrkAndPausesWhenStill() {
		record(3);

		ArrayList<Hashtable<String, String>> rows = new LibGpxUtils(m_app).getTempTrkTable();
		assertEquals(3, rows.size());
		// The third row is two steps north of 45.0, and those two 20 m steps give the 40.0m
		// distance checked below.
		assertEquals("45.00036", rows.get(2).get("lat"));
		assertEquals("2000.0", rows.get(0).get("ele"));
		assertEquals(1234, shadowOf(m_service).getLastForegroundNotificationId());
		assertTrue(text(R.id.txtLat), text(R.id.txtLat).startsWith("45°0'1."));
		assertEquals("5.0m", text(R.id.txtAcc));
		assertEquals("40.0m", text(R.id.txtDistanzaPercorsa));
		assertEquals("80%", text(R.id.txtBat));
		// The tick label counts the points saved so far: 3 after three fixes.
		assertEquals(m_app.getString(R.string.label_salvo_punto) + " 3", text(R.id.labelTick1));

		// more than 30 (the auto-pause level set) still fixes in a row
		for (int i = 0; i < 31; i++) {
			fix(0, 0);
		}
		// The still fixes switch the service to pause, and none of them is added, so the table
		// still holds 3 points.
		assertTrue(m_service.isOnPause());
		assertFalse(m_service.isRecording());
		assertEquals(m_app.getString(R.string.dialog_pausa_auto_on), message());
		assertEquals(3, tmpPoints());

		// moving again resumes; the first point after the pause carries its length, which is
		// counted from the first of the still fixes (30 s earlier)
		fix(4, 1);
		assertTrue(m_service.isRecording());
		rows = new LibGpxUtils(m_app).getTempTrkTable();
		assertEquals(4, rows.size());
		assertEquals(34, Long.parseLong(rows.get(3).get("paused_ms")) / 1000);
		// the altitude shown is the mean of the last fixes
		assertEquals("2002.0m", text(R.id.txtAlt));

		// Leaving the screen while recording leaves a notification whose text invites the user to
		// reopen the recorder.
		m_recorder.onPause();
		assertEquals(m_app.getString(R.string.messagestatus_registrazione_in_corso_tocca_per_aprire),
				shadowOf(shadowOf((android.app.NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getAllNotifications().get(0)).getContentText().toString());
	}

	@Test
	public void pausedOrStoppedRecordingGoesOnWhereItWas() {
		record(2);
		// Pressing record while recording asks first and, once confirmed, pauses; pressing again
		// resumes with no question.
		click(R.id.btnRecordOrPause);
		assertEquals(m_app.getString(R.string.dialog_gps_sta_registrando), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m_service.isOnPause());
		assertFalse(m_service.isRecording());

		click(R.id.btnRecordOrPause);
		assertTrue(m_service.isRecording());
		fix(4, 1);
		assertEquals(3, tmpPoints());

		// stopped with points left: go on, save or delete
		click(R.id.btnSalva);
		// Confirms stopping. Pressing record then opens a dialog whose continue button goes on
		// with the same temporary points, so the count goes from 3 to 4.
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.btnRecordOrPause);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnContinua).performClick();
		assertTrue(m_service.isRecording());
		fix(4, 1);
		assertEquals(4, tmpPoints());
	}

	@Test
	public void lowBatteryRefusesToStartAndNoFixAsksFirst() {
		openRecorder();
		// At 3% starting is refused; at 60% with no first fix reported, the service asks and
		// starts only when confirmed.
		battery(3);
		click(R.id.btnRecordOrPause);
		assertEquals(m_app.getString(R.string.dialog_batteria_troppo_bassa), message());
		assertFalse(m_service.isRecording());
		answer(DialogInterface.BUTTON_POSITIVE);

		battery(60);
		click(R.id.btnRecordOrPause);
		assertEquals(m_app.getString(R.string.dialog_satelliti_non_agganciati_vuoi_lo_stesso_iniziare), message());
		assertFalse(m_service.isRecording());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m_service.isRecording());
	}

	@Test
	public void interruptedRecordingResumesWhenTheServiceRestartsWithin15Minutes() {
		record(2);
		// the alarm that starts the service again after the process is gone
		AlarmManager alarms = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		// The alarm scheduled while recording targets the service itself.
		assertEquals(ServiceGPSListener.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// One watchdog run stores the resume state that the restarted service reads.
		watchdogTick();
		// the process is gone, and the service's listener with it
		m_lm.removeUpdates(m_service);
		// Ten minutes is within the 15, so the new service resumes, and its next fix is added to
		// the same two points.
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		ServiceGPSListener restarted = startService();
		assertTrue(restarted.isRecording());
		fix(4, 1);
		assertEquals(3, tmpPoints());

		// saved from a recorder opened anew, the resumed track leaves no alarm behind
		m_recorder = Robolectric.buildActivity(ToolGPSRecorderPortrait.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Stop, confirm, then save from the save dialog: all three points land in GpsTrkRighe and
		// no alarm remains.
		click(R.id.btnSalva);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.btnSalva);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSalva).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", TracksFixture.value(m_db, "select count(*) from GpsTrkRighe"));
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/** On this SDK LocationManager refuses GpsStatus listeners; on the app's target SDK the service's restart removes its own. */
	@Implements(LocationManager.class)
	public static class ShadowTargetSdkLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Test
	@Config(shadows = ShadowTargetSdkLocationManager.class)
	public void watchdogRestartOfASilentListenerKeepsForegroundAndWatchdog() {
		record(2);
		// no fix for more than 4 minutes: the watchdog restarts the listener
		ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
		watchdogTick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_service.isRecording());
		// After the restart the service stays in the foreground and keeps a watchdog handler, and
		// fixes are recorded again.
		assertFalse(shadowOf(m_service).isForegroundStopped());
		assertNotNull(ReflectionHelpers.getField(m_service, "watchdogHandler"));
		fix(4, 1);
		assertEquals(3, tmpPoints());
	}

	@Test
	public void recordingIsNotResumedAfter15Minutes() {
		record(2);
		watchdogTick();
		// Sixteen minutes after the last watchdog run is past the limit, so a new service starts
		// without recording, whereas after 10 minutes it resumes.
		ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
		assertFalse(startService().isRecording());
	}

	@Test
	public void savingTheRecordingWritesHeaderAndPointsInOneGoAndEmptiesTheTemporaryTables() {
		record(3);
		ArrayList<Hashtable<String, String>> points = new LibGpxUtils(m_app).getTempTrkTable();
		for (Hashtable<String, String> point : points) {
			// Every temporary point has a non-zero elevation.
			assertNotEquals(0, Double.parseDouble(point.get("ele")), 0);
		}

		click(R.id.btnSalva);
		assertEquals(m_app.getString(R.string.dialog_vuoi_interrompere_la_registrazione), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(m_service.isRecording());
		// This second press, with recording stopped, opens the save dialog with Track 1 as its
		// default name.
		click(R.id.btnSalva);
		Dialog save = ShadowDialog.getLatestDialog();
		EditText name = (EditText) save.findViewById(R.id.txtTrackName);
		assertEquals("Track 1", name.getText().toString());
		save.findViewById(R.id.btnSalva).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Track 1", TracksFixture.value(m_db, "select name from GpsTrkTesta where id_track = 1"));
		// Header start and end are the first and last points' time_ts; 0.04 km is the two 20 m
		// steps, and the lowest elevation is the start's 2000.
		assertEquals(points.get(0).get("time_ts"), TracksFixture.value(m_db, "select start_time_ts from GpsTrkTesta"));
		assertEquals(points.get(2).get("time_ts"), TracksFixture.value(m_db, "select end_time_ts from GpsTrkTesta"));
		assertEquals("0.04", TracksFixture.value(m_db, "select round(distance_km, 2) from GpsTrkTesta"));
		assertEquals("2000.0", TracksFixture.value(m_db, "select minele from GpsTrkTesta"));
		assertEquals("3", TracksFixture.value(m_db, "select count(*) from GpsTrkRighe where id_track = 1"));
		assertEquals(0, tmpPoints());
		assertEquals(m_app.getString(R.string.message_toast_traccia_salvata), message());

		// Confirming the saved message opens the new track, id 1, on the portrait map.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent map = shadowOf(m_recorder).getNextStartedActivity();
		assertEquals(VediTracciaSuMappaPortrait.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("IdTrack"));
	}

	@Test
	public void pointsLeftByAnInterruptedRecordingAreOfferedForSaving() {
		// the clock's time and a minute later
		LibGpxUtils tmp = new LibGpxUtils(m_app);
		// Written straight to the temporary table, as a recording cut off before saving would
		// leave them.
		for (int i = 0; i < 2; i++) {
			Location l = new Location("gps");
			l.setLatitude(45.0 + i * STEP);
			l.setLongitude(7.0);
			l.setAltitude(2000);
			tmp.SaveLocation(l, 1710057600000L + i * 60000, 0, new DOPBean());
		}
		openRecorder();

		// Opening the recorder finds these points and offers a dialog with their first and last
		// times; saving turns them into Track 1 and empties the table.
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("An unsaved track was found: it started on 10/03/2024 09:00:00 and ended on 10/03/2024 09:01:00.",
				((TextView) offer.findViewById(R.id.txtAltroTestoDialog)).getText().toString());
		offer.findViewById(R.id.btnSalva).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Track 1", TracksFixture.value(m_db, "select name from GpsTrkTesta"));
		assertEquals("2", TracksFixture.value(m_db, "select count(*) from GpsTrkRighe"));
		assertEquals(0, tmpPoints());
	}

	@Test
	public void deleteAsksFirstThenEmptiesTheTemporaryTable() {
		record(2);
		click(R.id.btnSalva);
		answer(DialogInterface.BUTTON_POSITIVE);

		click(R.id.btnCancella);
		assertEquals(m_app.getString(R.string.dialog_cancellare_traccia), message());
		// Refusing keeps both points; accepting empties the table and shows a toast.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, tmpPoints());

		click(R.id.btnCancella);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, tmpPoints());
		assertEquals(m_app.getString(R.string.message_toast_traccia_cancellata), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runningOutOfBatteryStopsAndSavesTheTrackByItself() {
		record(2);
		// With the battery at 3%, the next fix stops the recording, plays the low battery sound
		// and saves the two earlier points as Track 1; that fix is not among them.
		battery(3);
		fix(4, 1);

		assertFalse(m_service.isRecording());
		assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(m_service, "soundPool")).wasResourcePlayed(R.raw.battery_low));
		assertEquals("Track 1", TracksFixture.value(m_db, "select name from GpsTrkTesta"));
		assertEquals("2", TracksFixture.value(m_db, "select count(*) from GpsTrkRighe"));
		assertEquals(m_app.getString(R.string.dialog_batteria_livello_basso), message());
	}
}
