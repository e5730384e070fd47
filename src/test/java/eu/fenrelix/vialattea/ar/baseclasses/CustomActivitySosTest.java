/*
 * Drives MainAR against the local HTTP server from ServerJobs. startAndUpdate starts the server on
 * a data folder, accepts MainAR's update offer and waits until the download ends, which stores the
 * SOS reasons, number and date window. The tests then check the SOS button's enabled state, the
 * toast shown without a fix, the SMS intent built from the chosen reason and position, and that
 * the dialog can be opened again. MainAR's static sensors are cleared before and after each test
 * so that a fix never passes between tests. sosOpensAgain is package-visible so BaseScreensTest
 * can run the same scenario on the map screen.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import static eu.fenrelix.vialattea.ar.ServerJobs.idleUntil;
import static eu.fenrelix.vialattea.ar.ServerJobs.idleUntilTasksEnd;
import static eu.fenrelix.vialattea.ar.ServerJobs.update;
import static eu.fenrelix.vialattea.ar.ServerJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.vialattea.ar.MainAR;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.ServerJobs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SOS by SMS from MainAR, enabled by the SOS window the app downloads from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomActivitySosTest {

	/**
	 * Each test gets a fresh folder, which the rule deletes afterwards.
	 */
	@Rule public TemporaryFolder m_tmp = new TemporaryFolder();
	/**
	 * Assigned by startAndUpdate and stopped after every test.
	 */
	private HttpServer m_server;

	/** MainAR keeps its sensors, and so the last fix, in a static field. */
	@Before
	@After
	public void noFix() throws Exception {
		// m_sensors is a private static field, so reflection is needed to reach it. Setting its
		// location to null drops any fix left by an earlier test.
		Field f = MainAR.class.getDeclaredField("m_sensors");
		f.setAccessible(true);
		((SensorsBean) f.get(null)).setLocation(null);
	}

	@After
	public void stopServer() {
		m_server.stop(0);
		ServerJobs.reset();
	}

	/** First start of MainAR; its offer to update is taken, which downloads the SOS data. */
	private MainAR startAndUpdate(File _data) throws Exception {
		m_server = ServerJobs.start(_data);
		MainAR main = Robolectric.buildActivity(MainAR.class).setup().get();
		// Start-up tasks must end before the offer dialog can be clicked.
		assertTrue(idleUntilTasksEnd());
		// Before the download there is no SOS data, so the button starts disabled.
		assertFalse(main.findViewById(R.id.btnSos).isEnabled());
		// The positive button accepts the offer, which starts the download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits on the global download flag instead of a fixed delay.
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));
		return main;
	}

	@Test
	public void sosSendsTheChosenReasonAndPositionBySms() throws Exception {
		MainAR main = startAndUpdate(ServerJobs.DATA);
		assertTrue(main.findViewById(R.id.btnSos).isEnabled());

		main.findViewById(R.id.btnSos).performClick();
		// Without a fix, pressing SOS shows a toast instead of the dialog.
		assertEquals(main.getString(R.string.messagetoast_satelliti_non_agganciati), ShadowToast.getTextOfLatestToast());

		fix(main);
		main.findViewById(R.id.btnSos).performClick();
		Dialog sos = ShadowDialog.getLatestDialog();
		Spinner reasons = sos.findViewById(R.id.SpinnerElencoReason);
		// The four downloaded reasons. Selecting position 2 picks the third one, which is why the
		// SMS reads "Request 3: Lost or stuck".
		assertEquals(4, reasons.getCount());
		assertEquals("Injury", reasons.getItemAtPosition(0));
		reasons.setSelection(2);
		// Idling lets the spinner's selection callback run before Continue reads the choice.
		shadowOf(Looper.getMainLooper()).idle();
		sos.findViewById(R.id.btnContinua).performClick();

		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("+390000000000", sms.getStringExtra("address"));
		// The body carries the coordinates set in fix() and the chosen reason's code and text.
		assertEquals("SOS! I need help. My position: latitude 44.9575, longitude 6.879. Request 3: Lost or stuck", sms.getStringExtra("sms_body"));
	}

	private static void fix(MainAR _main) {
		// A recent, accurate GPS fix. The provider is enabled before the location is simulated,
		// and the final idle delivers the listener callbacks on the main looper.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.9575);
		fix.setLongitude(6.879);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) _main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A dialog that could not be built (no reasons yet) or that Back closed does not stop the next SOS. */
	@Test
	public void sosOpensAgainAfterAFailedOpeningAndAfterBack() throws Exception {
		MainAR main = startAndUpdate(ServerJobs.DATA);
		fix(main);
		// Removing every reason makes the first opening fail to build a dialog.
		update(main, "delete from RichiesteSoccorso");
		sosOpensAgain(main, () -> main.findViewById(R.id.btnSos).performClick());
	}

	/** With no reasons _openSos shows nothing; with one it shows the dialog, and after Back it shows it again. */
	static void sosOpensAgain(Context _screen, Runnable _openSos) {
		// If opening builds nothing, the latest dialog stays this same object, and that is what
		// the next assert checks.
		Dialog before = ShadowDialog.getLatestDialog();
		_openSos.run();
		assertSame(before, ShadowDialog.getLatestDialog());

		// One reason is enough for the dialog to be built.
		update(_screen, "insert into RichiesteSoccorso (cod_richiesta, desc_richiesta, ordinamento) values (?, ?, ?)", 1, "Injury", 1);
		_openSos.run();
		Dialog sos = ShadowDialog.getLatestDialog();
		assertNotSame(before, sos);
		assertTrue(sos.isShowing());

		// Back, then an idle so that the dismissal is processed before isShowing is read.
		sos.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sos.isShowing());
		_openSos.run();
		// The third opening creates a new Dialog instance rather than showing the closed one
		// again.
		assertNotSame(sos, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sosStaysOffOutsideTheServersWindow() throws Exception {
		// Copies the points and reasons but writes its own limits, with a window that has already
		// ended.
		File data = m_tmp.newFolder("data");
		for (String f : new String[] { "pois.xml", "sos_requests.xml" })
			Files.copy(new File(ServerJobs.DATA, f).toPath(), new File(data, f).toPath());
		Files.writeString(new File(data, "sos_limits.xml").toPath(),
				"<sos><data_inizio>01-12-2012</data_inizio><data_fine>30-04-2013</data_fine><sosnumber>+39000</sosnumber></sos>");
		MainAR main = startAndUpdate(data);
		// The stored end date shows that the limits were downloaded, so the disabled button comes
		// from the date window and not from a failed download.
		assertEquals("30-04-2013", value(main, "select endDateSOS from Configuration"));
		assertFalse(main.findViewById(R.id.btnSos).isEnabled());
	}
}
