/*
 * Checks the track detail activity against two tracks that setUp stores. It covers the figures
 * shown for track 4, the fallback to the newest track for an unknown or non-numeric id, the edit
 * round trip through ToolNomeDescrizioneTraccia, and the two-step delete. Both tracks share the
 * same point rows. After track 4 is deleted, the three remaining rows in GpsTrkRighe can only
 * belong to track 7.
 */
package eu.fenrelix.vialattea.ar.tracce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tools.ToolNomeDescrizioneTraccia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VediTracciaTest {

	// 10 March 2024 09:00, Italy's time
	private static final long START = 1710057600000L;
	/**
	 * The altitudes are 2000, 1990 and 1964.1, and the maximum and minimum on screen come from
	 * them. Every point lies on longitude 7.0.
	 */
	private static final double[][] POINTS = { { 45.0, 7.0, 2000, START, 0 }, { 45.005, 7.0, 1990, START + 60000, 0 },
			{ 45.01, 7.0, 1964.1, START + 120000, 0 } };

	private DBClass m_db;

	@Before
	public void setUp() {
		m_db = TracksFixture.prepare(RuntimeEnvironment.getApplication());
		// Judging by the figures asserted below, the arguments after the times are 600000 ms
		// paused, 10.0 km, then a gain of 120.7 and a loss of 35.9. End minus start is 3725000 ms,
		// which is 01:02:05.
		TracksFixture.insertTrack(m_db, 4, "Morning run", "With friends", START, START + 3725000, 600000, 10.0, 120.7, 35.9, POINTS);
		// Track 7 starts 20000000 ms after track 4, which makes it the newest track and the one
		// shown when the id cannot be used.
		TracksFixture.insertTrack(m_db, 7, "Afternoon", "", START + 20000000, START + 20060000, 0, 1, 0, 0, POINTS);
	}

	@After
	public void tearDown() {
		TracksFixture.restore();
	}

	/**
	 * The id travels as a String extra, so a test can also pass text that is not a number.
	 */
	private VediTraccia open(String idTrack) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VediTraccia.class).putExtra("IdTrack", idTrack);
		return Robolectric.buildActivity(VediTraccia.class, intent).setup().get();
	}

	private String text(VediTraccia screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsEveryFigureOfTheTrack() {
		VediTraccia screen = open("4");
		assertEquals("Morning run", text(screen, R.id.txtNome));
		assertEquals("With friends", text(screen, R.id.txtDescrizione));
		assertEquals("10/03/2024", text(screen, R.id.txtDataTraccia));
		assertEquals("09:00:00", text(screen, R.id.txtOraInizio));
		// 09:00:00 plus 3725 s gives 10:02:05.
		assertEquals("10:02:05", text(screen, R.id.txtOraFine));
		assertEquals("01:02:05", text(screen, R.id.txtDurata));
		assertEquals("00:10:00", text(screen, R.id.txtInSosta));
		// Time in motion is the duration minus the pause: 3725 s − 600 s = 3125 s, shown as
		// 00:52:05.
		assertEquals("00:52:05", text(screen, R.id.txtInMarcia));
		assertEquals("10 km", text(screen, R.id.txtDistanzaPercorsa));
		// 10 km over the 3125 s in motion
		assertEquals("11.5 km/h", text(screen, R.id.txtMedia));
		// The gain of 120.7, the loss of 35.9 and the minimum of 1964.1 are shown cut to whole
		// metres, not rounded.
		assertEquals("120 m", text(screen, R.id.txtDislivello));
		assertEquals("35 m", text(screen, R.id.txtDislivelloNegativo));
		assertEquals("2000 m", text(screen, R.id.txtDislivelloMax));
		assertEquals("1964 m", text(screen, R.id.txtDislivelloMin));
		assertEquals("3", text(screen, R.id.txtNumPunti));
	}

	@Test
	public void unknownOrUnreadableIdShowsTheNewestTrack() {
		// "99" matches no track, and "4 or 1=1" is not a number. Both fall back to track 7.
		assertEquals("Afternoon", text(open("99"), R.id.txtNome));
		assertEquals("Afternoon", text(open("4 or 1=1"), R.id.txtNome));
	}

	@Test
	public void nameAndDescriptionAreEditedAndSaved() {
		VediTraccia screen = open("4");

		// Clicking the name only records an intent for the editor, so the test builds the editor
		// activity itself from that intent.
		screen.findViewById(R.id.txtNome).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ToolNomeDescrizioneTraccia.class.getName(), edit.getComponent().getClassName());
		ToolNomeDescrizioneTraccia editor = Robolectric.buildActivity(ToolNomeDescrizioneTraccia.class, edit).setup().get();
		EditText field = (EditText) editor.findViewById(R.id.txtTesto);
		assertEquals("Morning run", field.getText().toString());
		// The spaces around the text are dropped when it is saved, as the assertions at the end
		// show.
		field.setText("  Col de l'Assietta ");
		editor.findViewById(R.id.btnConferma).performClick();
		// The result code for the name edit differs from the one the description edit returns
		// below.
		assertEquals(99995, shadowOf(editor).getResultCode());
		// receiveResult delivers the editor's result to the detail screen the same way
		// onActivityResult would.
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		screen.findViewById(R.id.labelDescrizione).performClick();
		edit = shadowOf(screen).getNextStartedActivity();
		editor = Robolectric.buildActivity(ToolNomeDescrizioneTraccia.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.txtTesto)).setText("Windy");
		editor.findViewById(R.id.btnConferma).performClick();
		assertEquals(99999, shadowOf(editor).getResultCode());
		shadowOf(screen).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

		assertEquals("Col de l'Assietta", text(screen, R.id.txtNome));
		assertEquals("Col de l'Assietta", TracksFixture.value(m_db, "select name from GpsTrkTesta where id_track = 4"));
		assertEquals("Windy", TracksFixture.value(m_db, "select description from GpsTrkTesta where id_track = 4"));
		// Track 7 keeps its name, so the update reaches only id_track 4.
		assertEquals("Afternoon", TracksFixture.value(m_db, "select name from GpsTrkTesta where id_track = 7"));
	}

	@Test
	public void deleteAsksFirstThenRemovesTheTrackAndCloses() {
		VediTraccia screen = open("4");
		// Choosing the negative button in the confirmation deletes nothing, and both headers
		// remain.
		screen.findViewById(R.id.btnDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.dialog_confermi_cancellazione_traccia), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, TracksFixture.count(m_db, "GpsTrkTesta"));

		screen.findViewById(R.id.btnDelete).performClick();
		// A second delete confirmed with the positive button removes track 4's header and points.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7", TracksFixture.value(m_db, "select group_concat(id_track) from GpsTrkTesta"));
		assertEquals(3, TracksFixture.count(m_db, "GpsTrkRighe"));

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.dialog_cancellazione_completata), shadowOf(done).getMessage().toString());
		// Confirming the completion dialog finishes the screen with result code 1000 and the
		// returnedAction extra.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(1000, shadowOf(screen).getResultCode());
		assertEquals("saved_or_deleted", shadowOf(screen).getResultIntent().getStringExtra("returnedAction"));
	}
}
