/*
 * String names for Flurry analytics events, sent with FlurryUtils.flurryOnEvent to mark app
 * actions, errors, database lock states and track operations.
 */
package eu.fenrelix.vialattea.ar.flurry;

public class Events {

	
	// system eventcodes
	public static final String APPINFO_CURRENT_VERSION = "APPINFO_current_version";
	
	public static final String EVENT_DOWNLOAD_DELTA_POIS = "EVENT_Download_Delta_POIs";
	public static final String EVENT_SCHEDA_POI_FROM_AR = "EVENT_Scheda_POI_da_AR";
	public static final String EVENT_SCHEDA_SKIAREA_FROM_AR = "EVENT_Scheda_SKIAREA_da_AR";
	public static final String EVENT_SCHEDA_SKIAREA_FROM_MAP = "EVENT_Scheda_SKIAREA_da_MAPS";
	public static final String EVENT_SCHEDA_POI_FROM_MAP = "EVENT_Scheda_POI_da_MAPS";
	
	// ERRORI
	public static final String ERROR_FORCE_CLOSE = "ERROR_Force_Close";
	public static final String ERROR_LOW_MEMORY = "ERROR_Low_Memory";
	
	
	// errori database
	public static final String BYPASSED_LOCKED_DATABASE = "database_lock_bypassed";
	public static final String FOUND_LOCKED_DATABASE = "database_locked_found";
	
	public static final String EVENT_POSITION_OPTIONS = "EVENT_Position_Options";
	
	// emails
	public static final String SEND_EMAIL = "TrackSendEmail";

	// tracks
	public static final String TRACK_RECOVERY = "TrackRecovery";
	public static final String TRACK_DELETED = "TrackDeleted";
	public static final String TRACK_CLEANED = "TrackCleaned";
	public static final String TRACK_EXPORTED = "TrackExported";

	// mappa
	public static final String MAP_ON_FACEBOOK = "FacebookMap";
	
}
