/*
 * Drives the track screen's email button against a database holding one prepared track, and checks
 * both outcomes of the export. Setup inserts track 4 with two points, gives dilution values to the
 * second point only and sets the app version, so the written GPX can be compared text for text.
 * The export's background work runs inline, and its completion is flushed through the main looper.
 * One test reads back the file and the chooser it launches; the other removes the temporary folder
 * and expects an error dialog instead of an intent.
 */
package eu.fenrelix.vialattea.ar.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tracce.VediTraccia;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExportTracceTaskTest {

	// 10 March 2024 09:00, Italy's time
	private static final long START = 1710057600000L;

	private DBClass m_db;

	@Before
	public void setUp() {
		m_db = TracksFixture.prepare(RuntimeEnvironment.getApplication());
		// Shows up in the GPX creator attribute as v1.0; tearDown puts it back to empty.
		SoftwareVersion.setVersion("1.0");
		// the export runs where execute() is called; its end still comes through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TracksFixture.insertTrack(m_db, 4, "Morning run", "", START, START + 65000, 5000, 1.2, 10, 20,
				new double[][] { { 45.0, 7.0, 2000, START, 0 }, { 45.005, 7.001, 1964.15, START + 65000, 5000 } });
		m_db.OpenDb();
		// Only point 2 gets pdop and hdop, so the expected file carries those tags on the second
		// trkpt alone, and the first point writes neither.
		m_db.getDatabase().execSQL("update GpsTrkRighe set pdop = ?, hdop = ? where id_trkpt = 2", new Object[] { "1.8", "0.9" });
		m_db.CloseDb();
	}

	@After
	public void tearDown() {
		SoftwareVersion.setVersion("");
		TracksFixture.restore();
	}

	/**
	 * Clicks export, runs what the click posted, including the task's completion, and returns the
	 * next activity the screen started, or null if there was none.
	 */
	private Intent export(VediTraccia screen) {
		screen.findViewById(R.id.btnEmail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void trackIsWrittenAsGpxAndAttachedToAnEmail() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VediTraccia.class).putExtra("IdTrack", "4");
		VediTraccia screen = Robolectric.buildActivity(VediTraccia.class, intent).setup().get();

		Intent chooser = export(screen);

		// The file is named after the track with its space turned into an underscore: Morning run
		// becomes Morning_run.gpx.
		File gpx = new File(StorageUtils.GPS_FOLDER + "Morning_run.gpx");
		String nl = System.getProperty("line.separator");
		// Lines are joined with the platform separator, and the trailing empty string adds a final
		// one. Elevation keeps one decimal, so 1964.15 is written 1964.1, and the two times lie 65
		// s apart, as the points do.
		String expected = String.join(nl,
				"<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>",
				"<gpx version=\"1.1\"",
				" creator=\"Vialattea AR v1.0 - Vialattea AR\" ",
				" xmlns=\"http://www.topografix.com/GPX/1/1\" ",
				" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ",
				" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"> ",
				"\t\t<metadata> ",
				"\t\t\t<name><![CDATA[Morning run]]></name>",
				"\t\t\t<author><name></name></author>",
				"\t\t</metadata>",
				"\t\t<trk>",
				"\t\t\t\t<name><![CDATA[Morning run]]></name>",
				"\t\t\t\t<trkseg>",
				"\t\t<trkpt lat=\"45.0\" lon=\"7.0\">",
				"\t\t\t<ele>2000.0</ele>",
				"\t\t\t\t<cmt>pausedMS:0</cmt>",
				"\t\t\t<time>2024-03-10T09:00:00Z</time>",
				"\t\t</trkpt>",
				"\t\t<trkpt lat=\"45.005\" lon=\"7.001\">",
				"\t\t\t<ele>1964.1</ele>",
				"\t\t\t\t<cmt>pausedMS:5000</cmt>",
				"\t\t\t\t<pdop>1.8</pdop>",
				"\t\t\t\t<hdop>0.9</hdop>",
				"\t\t\t<time>2024-03-10T09:01:05Z</time>",
				"\t\t</trkpt>",
				"\t\t\t\t</trkseg>",
				"\t\t</trk>",
				"</gpx>", "");
		assertEquals(expected, new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.ISO_8859_1));
		// Once the export is done, no temporary copy named after the track id remains; the
		// attachment is the file in the GPS folder.
		assertFalse(new File(StorageUtils.TMP_FOLDER + "VialatteaAR_track_4.gpx").exists());

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("application/gpx+xml", mail.getType());
		// Compared as canonical files, since the stream Uri's path need not be spelled the way the
		// File path is.
		assertEquals(gpx.getCanonicalFile(), new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getCanonicalFile());
		assertEquals("10/03/2024 - Morning run", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Track details\n"));
		assertTrue(body, body.endsWith("powered by Vialattea AR"));
		gpx.delete();
	}

	@Test
	public void exportThatCannotWriteShowsTheFailure() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VediTraccia.class).putExtra("IdTrack", "4");
		VediTraccia screen = Robolectric.buildActivity(VediTraccia.class, intent).setup().get();
		// Removes the temporary folder so that the export fails to write there.
		new File(StorageUtils.TMP_FOLDER).delete();

		// On failure no chooser is started; the dialog message begins with the not-completed text
		// and ends with the temporary-file error.
		assertEquals(null, export(screen));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith(screen.getString(R.string.dialog_export_non_completato)));
		assertTrue(message, message.endsWith(screen.getString(R.string.error_temp_file)));
	}
}
