/*
 * Fills the track header and point tables with three tracks and drives the list screen and the
 * track chooser built on them. Rows are built straight from the list adapter to read their texts,
 * and started activities are checked through the next started intent. The chooser's result is
 * handed back to the list by hand, since the two activities are built apart. The waypoint test
 * calls the helper directly to check what deleting a track does to its waypoint links and to the
 * next track id.
 */
package eu.fenrelix.vialattea.ar.tracce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tools.ToolGPSRecorderPortrait;
import eu.fenrelix.vialattea.ar.tools.ToolSelezionaTracce;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElencoTracceTest {

	// 10 March 2024 09:00 and 12 March 2024 14:30, Italy's time
	private static final long DAY1 = 1710057600000L;
	private static final long DAY2 = 1710250200000L;
	/**
	 * Every track gets these same two points, so the three tracks hold six rows, and deleting two
	 * tracks leaves two.
	 */
	private static final double[][] POINTS = { { 45.0, 7.0, 2000, DAY1, 0 }, { 45.01, 7.0, 1990, DAY1 + 60000, 0 } };

	private DBClass m_db;

	@Before
	public void setUp() {
		m_db = TracksFixture.prepare(RuntimeEnvironment.getApplication());
		TracksFixture.insertTrack(m_db, 1, "Morning run", "", DAY1, DAY1 + 3600000, 600000, 10.0, 120, 35.9, POINTS);
		TracksFixture.insertTrack(m_db, 2, "Sestriere loop", "", DAY2, DAY2 + 1800000, 0, 12.345, 50, 80, POINTS);
		// A day before DAY1, so it comes last when the newest tracks come first.
		TracksFixture.insertTrack(m_db, 3, "Old one", "", DAY1 - 86400000, DAY1 - 86400000 + 60000, 0, 1, 0, 0, POINTS);
	}

	@After
	public void tearDown() {
		TracksFixture.restore();
	}

	private View row(ListView list, int position) {
		// With no view to reuse, each call builds a fresh row for that position.
		return list.getAdapter().getView(position, null, list);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheSavedTracksNewestFirstAndOpensThem() {
		ElencoTracce list = Robolectric.buildActivity(ElencoTracce.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView1);

		assertEquals(3, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("12/03/2024", text(first, R.id.txtDataTraccia));
		assertEquals("Sestriere loop", text(first, R.id.txtNomeTraccia));
		// 12.345 is shown with one decimal. The 80 given to track 2 appears as -80 m, and the 35.9
		// given to track 1 as -35 m, cut rather than rounded.
		assertEquals("12.3 km", text(first, R.id.txtDistanza));
		assertEquals("-80 m", text(first, R.id.txtElevazione));
		assertEquals("00:30:00", text(first, R.id.txtDurata));
		// 12.345 km in 30 minutes is 24.69 km/h, shown cut to 24.6.
		assertEquals("24.6 km/h", text(first, R.id.txtMedia));
		View second = row(lv, 1);
		assertEquals("Morning run", text(second, R.id.txtNomeTraccia));
		assertEquals("-35 m", text(second, R.id.txtElevazione));
		// 10 km in the hour less the 10 paused minutes
		assertEquals("12 km/h", text(second, R.id.txtMedia));

		// Row 1 is track 1, whose id the opened screen receives as a string extra.
		lv.performItemClick(second, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(VediTraccia.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("IdTrack"));

		// auto-rotate is unset here, so a new track is recorded on the portrait recorder
		list.findViewById(R.id.btnNuovaTraccia).performClick();
		assertEquals(ToolGPSRecorderPortrait.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletingSeveralTracksRemovesTheChosenOnes() {
		ActivityController<ElencoTracce> ctl = Robolectric.buildActivity(ElencoTracce.class).setup();
		ElencoTracce list = ctl.get();
		list.findViewById(R.id.btnElimina).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(ToolSelezionaTracce.class.getName(), chooser.getComponent().getClassName());

		ToolSelezionaTracce select = Robolectric.buildActivity(ToolSelezionaTracce.class, chooser).setup().get();
		ListView lv = (ListView) select.findViewById(R.id.listView1);
		// the rows are newest first: tracks 2, 1, 3; tracks 2 and 3 are chosen
		lv.performItemClick(row(lv, 0), 0, 0);
		lv.performItemClick(row(lv, 2), 2, 2);
		select.findViewById(R.id.btnAction).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.dialog_confermi_cancellazione_tracce), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(select.isFinishing());

		// The list receives the chooser's result by hand; acting on it deletes tracks 2 and 3 with
		// their points, refreshes the list and reports completion.
		shadowOf(list).receiveResult(chooser, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

		assertEquals("1", TracksFixture.value(m_db, "select group_concat(id_track) from GpsTrkTesta"));
		assertEquals(2, TracksFixture.count(m_db, "GpsTrkRighe"));
		assertEquals(1, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals(list.getString(R.string.dialog_cancellazione_completata),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deletingTheNewestTrackDropsItsWaypointLinksBeforeItsIdIsReused() {
		// The test creates the waypoint tables itself before linking waypoint 1 to track 3.
		m_db.FastExecuteUpdate("create table Waypoints (id_wpt INTEGER PRIMARY KEY, time_ts INTEGER, lat TEXT, lon TEXT, ele TEXT, name TEXT, desc TEXT, cmt TEXT, sym TEXT)");
		m_db.FastExecuteUpdate("create table WaypointsTracks (id_wpt INTEGER, id_track INTEGER, PRIMARY KEY (id_wpt, id_track))");
		m_db.FastExecuteUpdate("insert into Waypoints values (1, " + DAY1 + ", '45.0', '7.0', '2000', 'Hut', '', '', '')");
		GpxUtils gpx = new GpxUtils(m_db);
		Hashtable<String, String> wpt = new Hashtable<String, String>();
		wpt.put("1", "1");
		assertTrue(gpx.linkWaypointsToExistingTrack(wpt, 3).isOk());
		assertEquals(1, gpx.getWaypointsArray(null, "3").size());

		assertTrue(gpx.CancellaTracce("3"));
		// With track 3 gone the highest id is 2, so the next new track gets 3 again; the link is
		// already removed, so that track starts with no waypoints.
		assertEquals(3, gpx.getNewIdTrack());
		assertEquals(0, gpx.getWaypointsArray(null, "3").size());
	}

	@Test
	public void deleteChooserOpensOnlyWithTracksAndStaysWithoutAChoice() {
		ElencoTracce list = Robolectric.buildActivity(ElencoTracce.class).setup().get();
		list.findViewById(R.id.btnElimina).performClick();
		ToolSelezionaTracce select = Robolectric.buildActivity(ToolSelezionaTracce.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// With nothing chosen, the action button does nothing and does not even ask.
		select.findViewById(R.id.btnAction).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// without the delete extra the chooser lists the tracks too
		select = Robolectric.buildActivity(ToolSelezionaTracce.class).setup().get();
		assertEquals(3, ((ListView) select.findViewById(R.id.listView1)).getAdapter().getCount());

		m_db.FastExecuteUpdate("delete from GpsTrkTesta");
		ElencoTracce empty = Robolectric.buildActivity(ElencoTracce.class).setup().get();
		// With no tracks, the list's holder is hidden and the delete button opens no chooser.
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.holderWhite).getVisibility());
		empty.findViewById(R.id.btnElimina).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());
	}
}
