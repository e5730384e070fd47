/*
 * Keeps GPS track points and waypoint ids in the temporary tables TmpGpsTrk and TmpGpsWpt through
 * a LibDBClass, and reads them back for summaries, live export and track filtering. Every write
 * builds SQL text, and each value goes through sqlValue to become a literal. CopyTrackInTempTable
 * bulk-loads rows inside one transaction, while SaveLocation appends single points and remembers
 * the last one. The methods that call OpenDb themselves close it again in a finally block.
 */
package it.obvaria.gpslib.utils;

import android.content.Context;
import android.location.Location;

import it.obvaria.gpslib.beans.DOPBean;
import it.obvaria.gpslib.beans.TempTableDataBean;
import it.obvaria.gpslib.beans.TrackFilterResult;
import it.obvaria.gpslib.db.LibDBClass;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class LibGpxUtils {
	/**
	 * Same order as the columns after id_owner in CopyTrackInTempTable's insert head; the select
	 * values are matched to those columns by position, so a fieldsList must keep this order.
	 */
	public static final String COPY_TRACK_TABLE_FIELDS = "id_trkpt,time_ts,paused_ms,lat,lon,ele,acc,pdop,hdop,vdop";
	/**
	 * Optional sign, digits with an optional fraction or a leading-dot fraction, then an optional
	 * exponent: "-12.5", ".5" and "3e-4" match, but "1.2.3" and "12a" do not.
	 */
	private static final Pattern SQL_NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
	private LibDBClass m_db = null;
	private Location m_lastSavedLocation = null;
	/**
	 * Owner written by SaveLocation; it stays "0" until setIdOwner is called.
	 */
	private String idOwner = "0";
	
	
	public LibGpxUtils (Context ctx) {
		m_db = new LibDBClass(ctx);
	}

	public LibGpxUtils (LibDBClass _db) {
		m_db = _db;
	}
	
	public void setIdOwner(String idOwner) {
		this.idOwner = idOwner;
	}

	/**
	 * Give the SQL literal for a value: numbers as they are, anything else as a quoted string
	 */
	private static String sqlValue(String val) {
		// Checks the trimmed text, so " NULL " becomes SQL null and " 7" is kept as a number;
		// other text is quoted with its quotes doubled, for example O'Hara becomes 'O''Hara'.
		if (val == null || val.trim().equalsIgnoreCase("null"))
			return "null";
		if (SQL_NUMBER.matcher(val.trim()).matches())
			return val;
		return "'" + val.replace("'", "''") + "'";
	}

	public Location getLastSavedLocation () {
		return m_lastSavedLocation;
	}
	
	public LibDBClass getDb() {
		return m_db;
	}

	/**
	 * Clean data table TMP_TABLE
	 */
	public void CleanTempTrack () {
		m_db.EmptyTable("TmpGpsTrk");
	}

	/**
	 * Clean data table TMP_TABLE
	 */
	public void CleanTempWaypoints () {
		m_db.EmptyTable("TmpGpsWpt");
	}
	
	/**
	 * Insert row in waypoint table
	 */
	public boolean InsTmpWaypoint (String id_wpt) {
		return m_db.FastExecuteUpdate("insert into TmpGpsWpt (id_wpt) values ("+sqlValue(id_wpt)+")");
	}

	/**
	 * Insert rows in waypoint table
	 */
	public boolean InsTmpWaypoint (ArrayList<Hashtable<String, String>> arr) {
		boolean ret = true;
		m_db.OpenDb();
		try {
			Hashtable<String, String> hash;
			for (int i=0; i<arr.size(); i++) {
				// Stops at the first failed insert, so the result tells whether every row went in;
				// an empty list returns true.
				if (!ret) break;
				hash = arr.get(i);
				ret = m_db.ExecuteUpdate("insert into TmpGpsWpt (id_wpt) values ("+sqlValue(hash.get("id_wpt"))+")");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = false;
		} finally {
			m_db.CloseDb();
		}
		return ret;
	}
	

	public TempTableDataBean getTempTableDataDetails () {
		TempTableDataBean bean = new TempTableDataBean();
		// The ifnull calls turn an empty table into count 0 and times 0, so the Long.valueOf calls
		// below never get null.
		String query = "SELECT count(*) numrighe, ifnull(min(time_ts),0) mintime, ifnull(max(time_ts),0) maxtime FROM TmpGpsTrk";
		Hashtable<String, String> hash = m_db.FastExecuteQuery(query).get(0);
		bean.setNum_points(Integer.valueOf(hash.get("numrighe")));
		bean.setTs_start(Long.valueOf(hash.get("mintime")));
		bean.setTs_end(Long.valueOf(hash.get("maxtime")));
		return bean;
	}
	
	/**
	 * Give the latest track data details (that still aren't exported via Live Tracking)
	 */
	public synchronized ArrayList<Hashtable<String, String>> GetLiveData( ) {
		return m_db.FastExecuteQuery("select id_trkpt, time_ts, lat, lon, ele from TmpGpsTrk where ifnull(sent,0)=0 order by id_trkpt");
	}


	/**
	 * Insert data array in TMP TRACK table
	 */
	public boolean CopyTrackInTempTable (String id_owner, ArrayList<Hashtable<String, String>> arr, String fieldsList) {
		boolean ret = true;
		
		m_db.OpenDb();
		m_db.beginTransaction();
		
		try {
			int i, row = 0;
			Hashtable<String, String> hash;
			
			String token, val;
			StringTokenizer tok;
			
			String query_head = "insert into TmpGpsTrk (id_owner, id_trkpt,time_ts,paused_ms,lat,lon,ele,acc,pdop,hdop,vdop) ";
			
			String query = "";
			for (i=0; i<arr.size(); i++) {
				// Each row becomes one "select" joined by UNION, and only the first select carries
				// the column aliases. With 1200 rows, batches of 500 run inside the loop and the
				// last 200 run after it. UNION merges identical selects, so duplicate rows are
				// inserted once.
				if (!ret) break;
				
				row ++;
				hash = arr.get(i);
			    tok = new StringTokenizer(fieldsList, ",");
				
			    if (row==1)
			    	query += " select "+sqlValue(id_owner)+" as id_owner, ";
			    else
			    	query += " select "+sqlValue(id_owner)+", ";
			    
				while (tok.hasMoreTokens()) {
					token = tok.nextToken();
					val = hash.get(token);
					// Empty strings become SQL null. A field named in fieldsList but absent from
					// the row gives a null val, which throws here, and the catch then returns
					// false.
					if (val.equals(""))
						val = "null";
					else
						val = sqlValue(val);
					
					if (row==1)
						query += val + " as "+token+(tok.hasMoreTokens() ? ", " : "");
					else
						query += val + ((tok.hasMoreTokens() ? ", " : ""));
				}
				
				// after 500 "UNION" selects it will execute all the query and start from 0
				if (row<500) 
					query += " UNION ";
				else {
					ret = m_db.ExecuteUpdate(query_head + query);
					query = "";
					row=0;
				}				
			}
			
			if (!query.equals("")) {
				// The last batch still ends with " UNION " and would not parse, so it is cut off
				// here.
				if (query.endsWith(" UNION ")) 
					query = query.substring(0, query.length()-(" UNION ").length());
				ret = m_db.ExecuteUpdate(query_head + query);
			}
			
			// The transaction is marked successful only when every batch succeeded.
			if (ret)
				m_db.setTransactionSuccessful();
			
			
		} catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
		}
		finally {
			m_db.endTransaction();
			m_db.CloseDb();
		}
		return ret;
	}
	
	
	/**
	 * Give the TMP TRACK table
	 */
	public synchronized ArrayList<Hashtable<String, String>> getTempTrkTable() {
		return m_db.FastExecuteQuery("select * from TmpGpsTrk order by id_trkpt");
	}
	
	/**
	 * get bean containing data calculated from values of the current track
	 */
	public TrackFilterResult getCurrentTrackDatas(double lowPassFilterLevel) {
		TrackFilterResult bean = null;
		
		ArrayList<Hashtable<String, String>> arr = getTempTrkTable();
		// Needs at least 4 points. The cutoff is stored in a static field of LibTrackFilter before
		// filtering, so it is shared by every caller. Returns null when the track is too short or
		// the filter leaves fewer than 3 points.
		if (arr.size()>3) {
			LibTrackFilter.lowpass_simple_filter_value = lowPassFilterLevel;
			bean = LibTrackFilter.ApplyTrackFilters(arr, false, true);
			if (bean.getArr().size()<3)  // if filter applied, we have less then 3 points. don't filter.
				bean = null;
		}
		return bean;
	}
	
	/**
	 * Give the TMP WAYPOINTS table
	 */
	public ArrayList<Hashtable<String, String>> getTempWptTable () {
		return m_db.FastExecuteQuery("select * from TmpGpsWpt order by id_wpt");
	}

	/**
	 * Save location in temporary table belonging to the current id owner
	 */
	public synchronized boolean SaveLocation (Location location, long ts, long pause_ms, DOPBean dop) {
		m_lastSavedLocation = location;
		double altitude = location.getAltitude();
		// A negative altitude is stored as 0.
		if (altitude<0)
			altitude = 0;
		// The next id_trkpt is max+1 over the whole table, whatever the owner, and is 1 when the
		// table is empty. The DOP values follow the pdop, vdop, hdop column order.
		String query = "insert into TmpGpsTrk (id_owner, id_trkpt,  time_ts,  paused_ms, lat,  lon, ele, acc, pdop, vdop, hdop)  SELECT "+
			sqlValue(idOwner)+", ifnull(max(id_trkpt),0)+1, "+ts+","+pause_ms+ "," +location.getLatitude()+ "," +location.getLongitude()+ "," +
			altitude+ "," +location.getAccuracy()+ "," +dop.getPdop()+ "," +dop.getVdop()+ "," +dop.getHdop()+ " "+
			"FROM TmpGpsTrk";
		
		boolean ret = false;
		
		// Reuses an already open database; otherwise it goes through FastExecuteUpdate.
		if (m_db.isDataBaseOpen())
			ret = m_db.ExecuteUpdate(query);
		else 
			ret = m_db.FastExecuteUpdate(query);
		
		return ret;
	}
}
