/*
 * Names the database and its schema version, and holds the CREATE TABLE statements that
 * LibDBOpenHelper runs on creation. ElencoTabelle lists the tables dropped on upgrade, so a new
 * table needs an entry there as well as in the creation code.
 */
package it.obvaria.gpslib.db;

public class LibDBStructure {

	/**
	 * --------------------------------------------- 
	 * TABELLE DB !
	 * ---------------------------------------------
	 */

	public static final String DATABASE_NAME = "edgpslib";
	/**
	 * Raising this number makes the helper drop and recreate every listed table on the next open.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * The primary key is the pair of owner and point id, so the same point id can repeat under
	 * different owners.
	 */
	public static final String tabTmpGpsTrk = "create table TmpGpsTrk (" +
			"  id_owner INTEGER not null," +
			"  id_trkpt INTEGER not null," +
			"  time_ts TEXT," +
			"  paused_ms INTEGER," +
			"  lat TEXT," +
			"  lon TEXT," +
			"  ele TEXT," +
			"  acc TEXT," +
			"  pdop TEXT" +
			", vdop TEXT" +
			",  hdop TEXT" +
			", sent INTEGER" +
			",  PRIMARY KEY (" +
			"id_owner" +
			", id_trkpt)" +
			") ";
	public static final String tabTmpGpsWpt = "create table TmpGpsWpt (" +
			"  id_wpt INTEGER not null," +
			"  PRIMARY KEY (id_wpt)" +
			") "; 

	public static final String tabGPSConfig = "create table GPSConfig " +
			"(" +
			"sound_effects INTEGER, " +
			"auto_pause INTEGER, " +
			"auto_pause_level INTEGER, " +
			"detail_level INTEGER, " +
			"use_geoid INTEGER, " +
			"low_pass_filter_level INTEGER, " +
			"run_gps_on_startup INTEGER " +
			")";


	public static final String[] ElencoTabelle = { 
		"GPSConfig",
		"TmpGpsTrk",
		"TmpGpsWpt" };

}
