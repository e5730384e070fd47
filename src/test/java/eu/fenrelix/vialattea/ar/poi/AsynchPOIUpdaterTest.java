/*
 * Tests the POI updater through MainAR against the local server, which is started on
 * ServerJobs.DATA before each test. The cases are: accepting the first-load offer (points plus SOS
 * data), a full update at start-up when Configuration asks for one, a refresh requested from
 * SchedaOpzioniPOI, the timed silent live update, and failures that must leave the database as it
 * was. Several tests start MainAR, destroy it, edit Configuration or Point directly and start it
 * again, so that the next start reads the changed rows. stopServer skips a null server for tests
 * that stopped it themselves.
 */
package eu.fenrelix.vialattea.ar.poi;

import static eu.fenrelix.vialattea.ar.ServerJobs.idleUntil;
import static eu.fenrelix.vialattea.ar.ServerJobs.idleUntilTasksEnd;
import static eu.fenrelix.vialattea.ar.ServerJobs.update;
import static eu.fenrelix.vialattea.ar.ServerJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.MainAR;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SchedaOpzioniPOI;
import eu.fenrelix.vialattea.ar.ServerJobs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** POI update (delta and full) from the server stand-in, by each of its triggers. */
@RunWith(RobolectricTestRunner.class)
public class AsynchPOIUpdaterTest {

	@Rule public TemporaryFolder m_tmp = new TemporaryFolder();
	private HttpServer m_server;
	/**
	 * Application context used for the direct database queries and updates.
	 */
	private final Context m_ctx = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		m_server = ServerJobs.start(ServerJobs.DATA);
	}

	@After
	public void stopServer() {
		if (m_server != null)
			m_server.stop(0);
		ServerJobs.reset();
	}

	/** Starts MainAR and waits until its work ends: the first-load offer, or the start-up update. */
	private ActivityController<MainAR> startMainAR() throws Exception {
		// setup() takes MainAR through create, start and resume before the wait.
		ActivityController<MainAR> c = Robolectric.buildActivity(MainAR.class).setup();
		assertTrue(idleUntilTasksEnd());
		return c;
	}

	private AlertDialog offer() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the start is compared because the message continues after that sentence.
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Initial POIs setup completed."));
		return d;
	}

	private String status(String _id) {
		return value(m_ctx, "select status from Point where id_point = ?", _id);
	}

	@Test
	public void firstLoadOfferDownloadsDeltaAndSosData() throws Exception {
		startMainAR();
		// Before any download there are 14 seeded points, and point 102 is closed.
		assertEquals("14", value(m_ctx, "select count(*) from Point"));
		assertEquals("closed", status("102"));
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));

		// The delta touches four POIs: the count goes from 14 to 15, 102 opens and 105 is
		// retitled.
		assertEquals("Vialattea AR : 4 POI successfully updated", ShadowToast.getTextOfLatestToast());
		assertEquals("15", value(m_ctx, "select count(*) from Point"));
		assertEquals("open", status("102"));
		assertEquals("closed", status("201"));
		assertEquals("Banchetta chairlift", value(m_ctx, "select title from Point where id_point = ?", "105"));
		// lastPOIupdate takes the server's timestamp, so the next delta asks only for later
		// changes.
		assertEquals("201301161030", value(m_ctx, "select lastPOIupdate from Configuration"));
		DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy");
		// The stored window runs from 30 days before today to 30 days after, so the expected
		// strings are computed from the current date.
		assertEquals(LocalDate.now().minusDays(30).format(f), value(m_ctx, "select startDateSOS from Configuration"));
		assertEquals(LocalDate.now().plusDays(30).format(f), value(m_ctx, "select endDateSOS from Configuration"));
		assertEquals("+390000000000", value(m_ctx, "select numberSOS from Configuration"));
		assertEquals("4", value(m_ctx, "select count(*) from RichiesteSoccorso"));
		assertEquals("Lost or stuck", value(m_ctx, "select desc_richiesta from RichiesteSoccorso where cod_richiesta = ?", "3"));
	}

	@Test
	public void startUpFullUpdateRunsOnceThenDeltaFindsNothingNew() throws Exception {
		// The first run creates and seeds the database; destroying MainAR lets the next start be a
		// fresh start-up.
		startMainAR().pause().stop().destroy();
		update(m_ctx, "update Configuration set fullPOIUpdateOnNextStartup = ?", 1);
		// A renamed type and an extra point 999, copied from 101, which the server does not have;
		// a full update must undo both.
		update(m_ctx, "update PointTypeDescription set description = ? where id_pointtype = ?", "Huts", 3);
		update(m_ctx, "insert into Point select ?, latitude, longitude, altitude, ?, descr, id_lifttype, lifttype, skiarea, status, imgdetail, id_pointtype, percaltitude from Point where id_point = ?", 999, "Gone", 101);

		startMainAR().pause().stop().destroy();
		// A full update reports all 15 server points, not only the changed ones.
		assertEquals("Vialattea AR : 15 POI successfully updated", ShadowToast.getTextOfLatestToast());
		assertEquals("15", value(m_ctx, "select count(*) from Point"));
		assertEquals("0", value(m_ctx, "select count(*) from Point where id_point = ?", "999"));
		assertEquals("Mountain huts", value(m_ctx, "select description from PointTypeDescription where id_pointtype = ?", "3"));
		// The flag is cleared, so the full update runs only once.
		assertEquals("0", value(m_ctx, "select fullPOIUpdateOnNextStartup from Configuration"));

		startMainAR();
		// The third start's update finds nothing newer than the stored lastPOIupdate.
		assertEquals("Vialattea AR : POI already up to date", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsRefreshButtonAsksMainARForAnUpdate() throws Exception {
		ActivityController<MainAR> main = startMainAR();
		// Declining the offer means no download runs before the options screen.
		offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		main.get().findViewById(R.id.btnOpt).performClick();
		Intent opt = shadowOf(main.get()).getNextStartedActivity();
		// MainAR is paused as it would be while the options screen covers it.
		main.pause();
		SchedaOpzioniPOI options = Robolectric.buildActivity(SchedaOpzioniPOI.class, opt).setup().get();

		ConnectivityManager cm = (ConnectivityManager) m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored after the offline check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		options.findViewById(R.id.txtRefreshFull).performClick();
		assertEquals("An internet connection is needed to proceed", ShadowToast.getTextOfLatestToast());
		// Offline, the full refresh is refused and no request is recorded.
		assertEquals(0, Globals.getDownloadPOIRequested());

		shadowOf(cm).setActiveNetworkInfo(online);
		options.findViewById(R.id.txtRefreshDelta).performClick();
		assertTrue(options.isFinishing());
		// The options screen only records the request and finishes; MainAR carries it out when it
		// resumes.
		assertEquals(1, Globals.getDownloadPOIRequested());
		main.resume();
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));
		assertEquals("Vialattea AR : 4 POI successfully updated", ShadowToast.getTextOfLatestToast());
		assertEquals("open", status("102"));
		// The request is cleared once the update has run, so it is not repeated.
		assertEquals(0, Globals.getDownloadPOIRequested());
	}

	@Test
	public void liveRefreshRunsSilentDeltaAfterItsInterval() throws Exception {
		startMainAR().pause().stop().destroy();
		// Live update every minute and no start-up update, so only the timer can trigger a
		// download.
		update(m_ctx, "update Configuration set liveUpdateEnabled = ?, liveUpdateFrequency = ?, updateStartUp = ?", 1, 1, 0);
		startMainAR();
		// Toasts are cleared so that the count below covers only the live update.
		ShadowToast.reset();
		// At 59 seconds the one-minute interval has not passed, so 102 is still closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("closed", status("102"));

		// The 60th second starts the download.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Globals.isDownloadInProgress());
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));
		assertEquals("open", status("102"));
		// The live update shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void serverStoppedIsReportedAndChangesNothing() throws Exception {
		startMainAR();
		// The server stops after start-up, so the offer still appears but the download fails.
		// Nulling the field stops stopServer from stopping it again.
		m_server.stop(0);
		m_server = null;
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vialattea AR : Error during POI update\nNetwork unreachable, is connectivity enabled ?", shadowOf(error).getMessage().toString());
		assertEquals("closed", status("102"));
		// lastPOIupdate keeps its seeded value, so a later update asks for the same changes again.
		assertEquals("201301150800", value(m_ctx, "select lastPOIupdate from Configuration"));
	}

	@Test
	public void failedSosReasonsRollBackTheWholeUpdate() throws Exception {
		// The server restarts on a folder without sos_requests.xml, so the reasons step fails
		// after the points are read.
		m_server.stop(0);
		File data = m_tmp.newFolder("data");
		for (String f : new String[] { "pois.xml", "sos_limits.xml" })
			Files.copy(new File(ServerJobs.DATA, f).toPath(), new File(data, f).toPath());
		m_server = ServerJobs.start(data);
		startMainAR();
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> !Globals.isDownloadInProgress()));

		assertEquals("Vialattea AR : Error during POI update\nError while saving POI",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("closed", status("102"));
		assertEquals("14", value(m_ctx, "select count(*) from Point"));
		// The SOS end date keeps its seeded value as well: a failure in the reasons step undoes
		// the points and the limits too.
		assertEquals("01-01-2014", value(m_ctx, "select endDateSOS from Configuration"));
	}

	@Test
	public void fullUpdateWithTypesButNoPointsRollsBack() throws Exception {
		startMainAR().pause().stop().destroy();
		m_server.stop(0);
		File data = m_tmp.newFolder("data");
		for (String f : new String[] { "sos_limits.xml", "sos_requests.xml" })
			Files.copy(new File(ServerJobs.DATA, f).toPath(), new File(data, f).toPath());
		String pois = new String(Files.readAllBytes(new File(ServerJobs.DATA, "pois.xml").toPath()), "UTF-8");
		// (?s) lets . match line breaks, so the whole Points block becomes an empty element while
		// the point types stay.
		Files.write(new File(data, "pois.xml").toPath(), pois.replaceAll("(?s)<Points>.*</Points>", "<Points/>").getBytes("UTF-8"));
		m_server = ServerJobs.start(data);
		// Set after the first start, so the second start runs the full update against the emptied
		// points.
		update(m_ctx, "update Configuration set fullPOIUpdateOnNextStartup = ?", 1);
		startMainAR();

		assertEquals("Vialattea AR : Error during POI update\nError while saving POI",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Still 14 points: the failed full update deleted nothing.
		assertEquals("14", value(m_ctx, "select count(*) from Point"));
		assertEquals("201301150800", value(m_ctx, "select lastPOIupdate from Configuration"));
	}
}
