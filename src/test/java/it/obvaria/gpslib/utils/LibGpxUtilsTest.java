/*
 * Writes fixes through one LibGpxUtils and reads them through another. The rows live in the
 * database, not in the instance, so both see the same table. The second test saves four fixes and
 * checks the filtered totals. tearDown resets the static filter level that getCurrentTrackDatas
 * changes.
 */
package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.location.Location;

import it.obvaria.gpslib.beans.DOPBean;
import it.obvaria.gpslib.beans.TempTableDataBean;
import it.obvaria.gpslib.beans.TrackFilterResult;

/** The temporary track table TmpGpsTrk (edgpslib) as the service writes it and the recorder screen and track save read it. */
@RunWith(RobolectricTestRunner.class)
public class LibGpxUtilsTest {

	@After
	public void resetFilterLevel() {
		// getCurrentTrackDatas writes this static, so it is set back to 10 to keep one test from
		// leaking into the next.
		LibTrackFilter.lowpass_simple_filter_value = 10;
	}

	private static Location fix(double lat, double lon, double alt) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(alt);
		// An accuracy of 4 m is what the acc column must hold.
		loc.setAccuracy(4f);
		return loc;
	}

	@Test
	public void savedFixesFillTheTableThatAnotherInstanceSummarises() {
		Context ctx = RuntimeEnvironment.getApplication();
		LibGpxUtils service = new LibGpxUtils(ctx);
		LibGpxUtils screen = new LibGpxUtils(ctx);
		// An empty table gives zeros, not null.
		TempTableDataBean empty = screen.getTempTableDataDetails();
		assertEquals(0, empty.getNum_points());
		assertEquals(0L, empty.getTs_start());
		assertEquals(0L, empty.getTs_end());

		// The owner id is stored on every row that is saved afterwards.
		service.setIdOwner("7");
		DOPBean dop = new DOPBean();
		dop.setPdop("1.5");
		Location second = fix(45.0012345, 6.8834567, 2035.5);
		// The arguments are the fix, its time, the paused milliseconds and the DOP. Both saves
		// return true.
		assertEquals(true, service.SaveLocation(fix(45.001, 6.883, -12), 1000000L, 0, dop));
		assertEquals(true, service.SaveLocation(second, 1003000L, 60000L, dop));
		// The very Location object passed in is kept as the last saved fix.
		assertSame(second, service.getLastSavedLocation());

		ArrayList<Hashtable<String, String>> rows = screen.getTempTrkTable();
		assertEquals(2, rows.size());
		Hashtable<String, String> r1 = rows.get(0), r2 = rows.get(1);
		assertEquals("7", r1.get("id_owner"));
		// id_trkpt counts from 1 in the order the fixes were saved.
		assertEquals("1", r1.get("id_trkpt"));
		assertEquals("2", r2.get("id_trkpt"));
		assertEquals("1003000", r2.get("time_ts"));
		assertEquals("60000", r2.get("paused_ms"));
		// The coordinates keep at least nine decimals.
		assertEquals(45.0012345, Double.parseDouble(r2.get("lat")), 1e-9);
		assertEquals(6.8834567, Double.parseDouble(r2.get("lon")), 1e-9);
		// a negative altitude is stored as 0
		assertEquals(0d, Double.parseDouble(r1.get("ele")), 0d);
		assertEquals(2035.5, Double.parseDouble(r2.get("ele")), 0d);
		assertEquals(4d, Double.parseDouble(r2.get("acc")), 0d);
		assertEquals(1.5, Double.parseDouble(r2.get("pdop")), 0d);

		// The start and end are the time_ts values of the first and last rows.
		TempTableDataBean bean = screen.getTempTableDataDetails();
		assertEquals(2, bean.getNum_points());
		assertEquals(1000000L, bean.getTs_start());
		assertEquals(1003000L, bean.getTs_end());

		// Cleaning through one instance empties the table the other instance reads.
		service.CleanTempTrack();
		assertEquals(0, screen.getTempTableDataDetails().getNum_points());
	}

	@Test
	public void currentTrackDataNeedsMoreThanThreePointsAndSetsTheFilterLevel() {
		LibGpxUtils gpx = new LibGpxUtils(RuntimeEnvironment.getApplication());
		DOPBean dop = new DOPBean();
		for (int i = 0; i < 3; i++)
			gpx.SaveLocation(fix(45 + i * 0.001, 7, 100 + 10 * i), 1000000L + 3000L * i, 0, dop);
		// Three points give null, and the fourth, 9000 ms after the first, gives a result.
		assertNull(gpx.getCurrentTrackDatas(30));

		gpx.SaveLocation(fix(45.003, 7, 130), 1009000L, 0, dop);
		// The argument 2 becomes lowpass_simple_filter_value. Each filtered altitude then moves
		// half way from the previous filtered value to the raw one, for example 105 + (120 − 105)
		// / 2 = 112.5. The positive gain is 121.25 − 100.
		TrackFilterResult res = gpx.getCurrentTrackDatas(2);
		assertNotNull(res);
		assertEquals(2d, LibTrackFilter.lowpass_simple_filter_value, 0d);
		assertEquals(4, res.getArr().size());
		assertEquals(1000000L, res.getStart_time_ts());
		assertEquals(1009000L, res.getEnd_time_ts());
		// Three steps of 0.001° of latitude come to about 0.333 km, hence the 0.002 tolerance.
		assertEquals(0.3334, res.getDistance_km(), 0.002);
		// The maximum is the raw 130, not the filtered 121.25.
		assertEquals(130d, res.getMaxele(), 0d);
		// 100, 105, 112.5, 121.25 with the level 2 just set
		assertEquals(21.25, res.getDislivello_positivo(), 1e-9);
	}
}
