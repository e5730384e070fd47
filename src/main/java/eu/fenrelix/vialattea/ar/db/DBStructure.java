/*
 * Defines the SQLite schema as string constants: the database name and version, a list of table
 * names and create-table statements. DBOpenHelper passes the name and version to SQLiteOpenHelper.
 * Its onCreate runs the Point, Configuration, PointTypeDescription, Messages and RichiesteSoccorso
 * statements. When the version changes, it drops each table named in ElencoTabelle, with its rows,
 * and then calls onCreate again.
 */
package eu.fenrelix.vialattea.ar.db;

public class DBStructure {

	/**
	 * SQLiteOpenHelper opens a database file by this name, so changing the name creates a new
	 * empty database instead of upgrading the existing one.
	 */
	public static final String DATABASE_NAME = "VLPOI";

	// Nome dei tipi di tabella da passare alle query
	
	public static final String ElencoTabelle[] = {"Point", "Configuration","PointTypeDescription", "GpsTrkTesta", "GpsTrkRighe",  "RichiesteSoccorso"};
	

	// Versione del database
	public static final int DATABASE_VERSION = 1;

	/* Query per la generazione del database */
	public static final String Point = "create table Point ( id_point INTEGER  not null PRIMARY KEY , latitude TEXT, longitude TEXT , altitude TEXT , title TEXT , descr TEXT , id_lifttype INTEGER , lifttype TEXT , skiarea TEXT , status TEXT , imgdetail TEXT , id_pointtype INTEGER , percAltitude TEXT)";
	/**
	 * DBOpenHelper.onCreate inserts one row here, naming every column except numberSOS, so
	 * numberSOS starts as null; a new column needs a matching change to that insert.
	 */
	public static final String Config = "create table Configuration ( lastPOIupdate TEXT,  lastNotificationsUpdate TEXT,  urlWS TEXT, urlWSNotifications TEXT, updateStartUp INTEGER,  liveUpdateEnabled INTEGER,  liveNotificationsUpdateEnabled INTEGER,  liveUpdateFrequency INTEGER,  liveMsgUpdateFrequency INTEGER,  fullPOIUpdateOnNextStartup INTEGER,  fullPOIUpdateOnEachStartup INTEGER,  radChecked TEXT,  skipassPOS TEXT,  skipassSERIE TEXT,  skipassWTP TEXT, skipassWTPCRC TEXT,  skipassWTPACCNUM TEXT, startDateSOS TEXT, endDateSOS TEXT, numberSOS TEXT)";
	/**
	 * id_pointtype is the primary key, so a plain insert that reuses an existing id fails.
	 */
	public static final String PointTypeDescription = "create table PointTypeDescription ( id_pointtype INTEGER not null PRIMARY KEY , description TEXT,  sort_field INTEGER)";
	/**
	 * All three columns are not null, so each inserted row needs a code, a description and an
	 * ordering value.
	 */
	public static final String tabRichiesteSoccorso = "create table RichiesteSoccorso (  cod_richiesta INTEGER not null  PRIMARY KEY,  desc_richiesta TEXT not null, ordinamento INTEGER not null ) ";
	/**
	 * Apart from the key, issued is the only required column; every other field may be null.
	 */
	public static final String Messages = "create table Messages (id_message INTEGER not null primary key, msg_header TEXT, msg_text TEXT, msg_date TEXT,msg_from INTEGER,msg_to INTEGER,issued INTEGER not null)";
	
	//tabelle per GpsTracker
	//tabella testata
	public static final String tabGpsTrkTesta =
				"create table GpsTrkTesta (" + 
				"  id_track INTEGER not null," + 
				"  start_time_ts INTEGER," +
				"  end_time_ts INTEGER," +
				"  paused_ms INTEGER," + 
				"  maxlat TEXT," + 
				"  maxlon TEXT," + 
				"  minlat TEXT," +
				"  minlon TEXT," +
				"  name TEXT," + 
				"  description TEXT," + 
				"  distance_km INTEGER," + 
				"  maxele TEXT," + 
				"  minele TEXT," + 
				"  elevpos TEXT," +
				"  elevneg TEXT," + 
				"  added_mileage INTEGER," +
				"  PRIMARY KEY (id_track)" +
				") ";
	
	//tabella righe
	public static final String tabGpsTrkRighe =
			"create table GpsTrkRighe (" + 
			"  id_track INTEGER not null," + 
			"  id_trkpt INTEGER not null," + 
			"  time_ts INTEGER," +
			"  paused_ms INTEGER," + 
			"  lat TEXT," + 
			"  lon TEXT," + 
			"  ele TEXT," + 
			"  acc TEXT," + 
			"  pdop TEXT," +
			" hdop TEXT," +
			"  vdop TEXT," +
			"  PRIMARY KEY (id_track, id_trkpt)" +
			") ";

	
}
