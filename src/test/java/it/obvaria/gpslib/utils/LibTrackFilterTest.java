/*
 * Feeds ApplyTrackFilters lists of all-string rows built by row() and checks the summary it
 * returns: the time span, the pause sum, the bounding box, the path length, the elevation range,
 * and the smoothed climb and descent. The smoothing strength is the static
 * LibTrackFilter.lowpass_simple_filter_value, which a test may lower and resetFilterLevel sets
 * back after each test.
 */
package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.obvaria.gpslib.beans.TrackFilterResult;

/** The track summary that saving a track and the service's 30-s data rest on, called as both call it: (rows, false, true). */
@RunWith(RobolectricTestRunner.class)
public class LibTrackFilterTest {

	@After
	public void resetFilterLevel() {
		// The field is static and shared by every test in the JVM, so a value set by one test
		// would otherwise carry into the next.
		LibTrackFilter.lowpass_simple_filter_value = 10;
	}

	/** A row as "select * from TmpGpsTrk" gives it: all strings, NULL as "". */
	static Hashtable<String, String> row(int id, long ts, long paused, double lat, double lon, double ele) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("id_owner", "0");
		h.put("id_trkpt", "" + id);
		h.put("time_ts", "" + ts);
		h.put("paused_ms", "" + paused);
		h.put("lat", "" + lat);
		h.put("lon", "" + lon);
		h.put("ele", "" + ele);
		h.put("acc", "5.0");
		h.put("pdop", "0");
		h.put("vdop", "0");
		h.put("hdop", "0");
		// Hashtable throws on a null value, so an unset column can only be given as the empty
		// string.
		h.put("sent", "");
		return h;
	}

	@Test
	public void summarisesATrackWithoutTouchingItsRows() {
		// north 0.001 deg, a stop on the same spot, east 0.001 deg after a 60-s pause, south 0.001 deg
		ArrayList<Hashtable<String, String>> arr = new ArrayList<Hashtable<String, String>>();
		arr.add(row(1, 1000000L, 0, 45.000, 7.000, 100));
		arr.add(row(2, 1003000L, 0, 45.001, 7.000, 120));
		// This is the same spot as row 2, three seconds later: it adds no distance but must still
		// stay in the result.
		arr.add(row(3, 1006000L, 0, 45.001, 7.000, 120));
		// This row comes 63 s after row 3, of which 60000 ms are paused; it is the only non-zero
		// pause, so the summed pause is 60000.
		arr.add(row(4, 1069000L, 60000, 45.001, 7.001, 120));
		arr.add(row(5, 1072000L, 0, 45.000, 7.001, 100));
		ArrayList<Hashtable<String, String>> before = new ArrayList<Hashtable<String, String>>();
		for (Hashtable<String, String> h : arr)
			before.add(new Hashtable<String, String>(h));
		// With level 2, each point moves the smoothed elevation half way to its raw value: 100,
		// then 100+20/2, 110+10/2, 115+5/2, 117.5-17.5/2.
		LibTrackFilter.lowpass_simple_filter_value = 2;

		TrackFilterResult res = LibTrackFilter.ApplyTrackFilters(arr, false, true);

		assertEquals(before, arr);
		assertEquals(5, res.getArr().size());
		assertEquals(1000000L, res.getStart_time_ts());
		assertEquals(1072000L, res.getEnd_time_ts());
		assertEquals(60000L, res.getPaused_ms());
		assertEquals(45.001, res.getMaxlat(), 1e-9);
		assertEquals(45.000, res.getMinlat(), 1e-9);
		assertEquals(7.001, res.getMaxlon(), 1e-9);
		assertEquals(7.000, res.getMinlon(), 1e-9);
		// 111.1 m + 78.9 m + 111.1 m along the three legs, not the 78.9 m from start to end
		assertEquals(0.3011, res.getDistance_km(), 0.002);
		// The extremes come from the raw elevations, 120 and 100, not from the smoothed ones,
		// whose top is 117.5.
		assertEquals(120, res.getMaxele(), 1e-9);
		assertEquals(100, res.getMinele(), 1e-9);
		// smoothed by 1/2 per point: 100, 110, 115, 117.5, 108.75 (the raw steps would give 20 and 20)
		assertEquals(17.5, res.getDislivello_positivo(), 1e-9);
		assertEquals(8.75, res.getDislivello_negativo(), 1e-9);
	}

	@Test
	public void noPointOrOnePointGivesAFiniteSummary() {
		TrackFilterResult none = LibTrackFilter.ApplyTrackFilters(new ArrayList<Hashtable<String, String>>(), false, true);
		assertNotNull(none);
		assertEquals(0, none.getArr().size());
		assertEquals(0L, none.getStart_time_ts());
		assertEquals(0L, none.getEnd_time_ts());
		double[] zeros = { none.getMaxlat(), none.getMinlat(), none.getMaxlon(), none.getMinlon(), none.getDistance_km(),
				none.getMaxele(), none.getMinele(), none.getDislivello_positivo(), none.getDislivello_negativo() };
		// A delta of 0 also fails on NaN and on infinities, so each field must be exactly 0.
		for (double d : zeros)
			assertEquals(0d, d, 0d);

		ArrayList<Hashtable<String, String>> one = new ArrayList<Hashtable<String, String>>();
		// A single point is both the start and the end, so every minimum equals its maximum and
		// there is no leg to add distance or climb.
		one.add(row(1, 1000000L, 0, 45.5, 7.25, 2035));
		TrackFilterResult res = LibTrackFilter.ApplyTrackFilters(one, false, true);
		assertEquals(1, res.getArr().size());
		assertEquals(1000000L, res.getStart_time_ts());
		assertEquals(1000000L, res.getEnd_time_ts());
		assertEquals(45.5, res.getMaxlat(), 0d);
		assertEquals(45.5, res.getMinlat(), 0d);
		assertEquals(7.25, res.getMaxlon(), 0d);
		assertEquals(7.25, res.getMinlon(), 0d);
		assertEquals(2035, res.getMaxele(), 0d);
		assertEquals(2035, res.getMinele(), 0d);
		assertEquals(0f, res.getDistance_km(), 0f);
		assertTrue(res.getDislivello_positivo() == 0 && res.getDislivello_negativo() == 0);
	}
}
