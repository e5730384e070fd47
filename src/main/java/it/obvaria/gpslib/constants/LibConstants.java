package it.obvaria.gpslib.constants;

public class LibConstants {

	// se mettere sempre il location listener sempre attivo o gestirlo in base
	// allo stato Fermo - InMovimento
	public final static boolean ALWAYS_LOCATION = false;

	// periosico controllo per verificare che il location listener sia attivo
	public final static long CHECK_GPS_LISTENER_INTERVAL = (4 * 60 * 1000);

	// se tentare di riavviare il servizio in caso di fallimento
	public final static boolean RESTART_SERVICE_IF_NEEDED = true;

	/**
	 * Mutable statics set by the setters below, so callers can override these defaults.
	 */
	public static String TAG = "EDGpsLibrary";
	public static String LOG_FOLDER = "";
	public static boolean WANT_DEBUG_LOG = false;

	public static void setTag(final String _tag) {

		TAG = _tag;
		
	}
	
	public static void setLogFolder(final String _logFolder) {

		LOG_FOLDER = _logFolder;
		
	}
	
	public static void wantDebugLog (final boolean debug) {
		
		WANT_DEBUG_LOG = debug;
		
	}

	/**
	 * Unit-system selectors: 0 is metric, 1 is imperial.
	 */
	public static final int SISTEMA_METRICO_DECIMALE = 0;
	public static final int SISTEMA_IMPERIALE = 1;

}
