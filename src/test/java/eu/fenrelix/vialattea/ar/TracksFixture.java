/*
 * Sets up and tears down the state that the track-screen tests rely on, and writes and reads track
 * rows directly in SQLite. prepare must run first: it creates the GpsTrkTesta and GpsTrkRighe
 * tables and the GPS and temp folders, and it saves the default time zone and uncaught-exception
 * handler in static fields so that restore can put them back. Each helper opens the DBClass
 * connection itself and closes it before returning, so callers always pass a closed DBClass.
 * restore also resets the Globals and message-interface statics to fixed values so that settings
 * from one test do not carry into the next.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.db.DBStructure;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.HandleMessageActivities;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;

import it.obvaria.gpslib.utils.HandleMessage;

import java.io.File;
import java.util.TimeZone;

/**
 * Test data for the track screens: the track tables and the card folders as MainAR makes them at
 * start, saved tracks written as GpxUtils.saveTrack writes them, and the static state the track
 * screens change, put back after each test.
 */
public final class TracksFixture {

	/**
	 * Zone saved by prepare. restore leaves the default zone alone while this is still null, that
	 * is, when prepare never ran.
	 */
	private static TimeZone s_zone;
	/**
	 * Handler saved by prepare. restore sets it back unconditionally, so running restore without
	 * prepare installs whatever this holds.
	 */
	private static Thread.UncaughtExceptionHandler s_handler;

	private TracksFixture() {
	}

	/** Italy's zone (times are shown as local time) and the tables and folders of a started app. */
	public static DBClass prepare(Context ctx) {
		// Both values are saved before anything is changed, so restore returns the process to its
		// state before the test.
		s_zone = TimeZone.getDefault();
		s_handler = Thread.getDefaultUncaughtExceptionHandler();
		// A fixed zone makes local-time strings built from epoch values the same on any machine
		// that runs the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		// mkdirs returns false when the folders already exist, which is harmless when prepare is
		// called again.
		new File(StorageUtils.GPS_FOLDER).mkdirs();
		new File(StorageUtils.TMP_FOLDER).mkdirs();
		DBClass db = new DBClass(ctx);
		db.OpenDb();
		DBUtils.CheckAndCreateTable(db, "GpsTrkTesta", DBStructure.tabGpsTrkTesta);
		DBUtils.CheckAndCreateTable(db, "GpsTrkRighe", DBStructure.tabGpsTrkRighe);
		// The connection is closed before the DBClass is returned; insertTrack, value and count
		// each reopen it.
		db.CloseDb();
		return db;
	}

	/** Puts back what the screens under test set process-wide. */
	public static void restore() {
		if (s_zone != null) TimeZone.setDefault(s_zone);
		Thread.setDefaultUncaughtExceptionHandler(s_handler);
		// Fixed values, so a screen size or POI label setting left by one test cannot leak into
		// the next.
		Globals.setCurrFirstVisiblePosition("");
		Globals.setScreenWidth(0);
		Globals.setScreenHeight(0);
		Globals.setPOILabelFontSize(15);
		Globals.setPOILabelBackgroundImageId(0);
		HandleMessage.setHandleMessageInterface(null);
		HandleMessageActivities.setHandleMessageInterface(null);
	}

	/**
	 * A saved track: header values as text, the way saveTrack writes them, and one GpsTrkRighe row
	 * per point {lat, lon, ele, time_ts, paused_ms}.
	 */
	public static void insertTrack(DBClass db, int idTrack, String name, String desc, long start, long end, long pausedMs,
			double distanceKm, double elevPos, double elevNeg, double[][] points) {
		// Each bound starts at the opposite extreme so that the first point sets it. With no
		// points the bounds keep these start values, and minele 10000 is then above maxele 0.
		// maxele never drops below 0, so all-negative elevations store 0. Example: elevations 2000
		// and 1980 give maxele 2000 and minele 1980.
		double maxlat = -90, minlat = 90, maxlon = -180, minlon = 180, maxele = 0, minele = 10000;
		for (double[] p : points) {
			maxlat = Math.max(maxlat, p[0]); minlat = Math.min(minlat, p[0]);
			maxlon = Math.max(maxlon, p[1]); minlon = Math.min(minlon, p[1]);
			maxele = Math.max(maxele, p[2]); minele = Math.min(minele, p[2]);
		}
		db.OpenDb();
		SQLiteDatabase sql = db.getDatabase();
		// Times, bounds, elevations and climbs are bound as strings through "" +, matching how
		// saved tracks store them; paused_ms and distance_km are bound as numbers, and
		// added_mileage is always 0.
		sql.execSQL("insert into GpsTrkTesta (id_track, start_time_ts, end_time_ts, paused_ms, maxlat, maxlon, minlat, minlon, name, "
				+ "description, distance_km, maxele, minele, elevpos, elevneg, added_mileage) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)",
				new Object[] { idTrack, "" + start, "" + end, pausedMs, "" + maxlat, "" + maxlon, "" + minlat, "" + minlon, name, desc,
						distanceKm, "" + maxele, "" + minele, "" + elevPos, "" + elevNeg });
		// id_trkpt counts from 1 in array order. time_ts is cast to long before it becomes text,
		// so any fraction is dropped. acc and the dop columns are constants.
		for (int i = 0; i < points.length; i++) {
			double[] p = points[i];
			sql.execSQL("insert into GpsTrkRighe (id_track, id_trkpt, time_ts, paused_ms, lat, lon, ele, acc, pdop, vdop, hdop) "
					+ "values (?,?,?,?,?,?,?,'5.0','0','0','0')",
					new Object[] { idTrack, i + 1, "" + (long) p[3], (long) p[4], "" + p[0], "" + p[1], "" + p[2] });
		}
		db.CloseDb();
	}

	/** The first column of the first row of a query, as text. */
	public static String value(DBClass db, String query, String... args) {
		db.OpenDb();
		Cursor cur = db.getDatabase().rawQuery(query, args);
		try {
			// Returns null when the query yields no rows; otherwise returns column 0 of the first
			// row as a string.
			return cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			// The finally block closes the cursor and the connection even when the query throws,
			// so a later helper can open the connection again.
			cur.close();
			db.CloseDb();
		}
	}

	public static int count(DBClass db, String table) {
		// The table name is concatenated into the SQL, so it must be a real table name. count(*)
		// always yields one row, so parseInt never sees null.
		return Integer.parseInt(value(db, "select count(*) from " + table));
	}
}
