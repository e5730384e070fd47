package eu.fenrelix.vialattea.ar.contants;

import android.os.Environment;

/**
 * Build switches and shared constants. FOLDER_SDCARD is read once, when this class is first
 * loaded.
 */
public class ProjectConstants {
	
	// Dico se voglio i Debug.Log
	public static final boolean WANT_DEBUG_LOGS = false;
	
	// Utilizzo Notifiche finte per "debugging"
	public static final boolean USES_FAKE_NOTIFICATIONS = false;
	
	// Utilizzo POI finti per "debugging"
	public static final boolean USES_FAKE_POIS = false;
	
	// Parametro utilizzato per bloccare o sbloccare il bottone "indietro" sul device
	public static final boolean BLOCK_BACK_BUTTON = false;
	
	// Parametro che imposta la posizione del device come fissa (utile per debug)
	public static final boolean USES_FIXED_LOCATION = false;
	
	//TAG utilizzato per log
	public static final String TAG = "VIALATTEA_AR";
	
	// Workspace path
	public static final String FOLDER_APPLICATION_MAIN = "/VialatteaAR";

	// workspace sub folders
	public static final String FOLDER_EXPORT_GPS = "/gps";
	public static final String FOLDER_TMP = "/tmp";

	// sdcard
	public static final String FOLDER_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	// Key per Flurry
	public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
	
	// Key per Facebook
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";	
	
	// Variabile per gestire il tipo di immagine da visualizzare
	private static String wantedIdPOIType = "1";
	
	public static String getWantedIdPOIType() {
		return wantedIdPOIType;
	}

	/**
	 * One process-wide value, starting at "1", with no synchronization. Readers see whatever was
	 * set last.
	 */
	public static void setWantedIdPOIType(String _wantedIdPOIType) {
		wantedIdPOIType = _wantedIdPOIType;
	}	
	
	/**
	 * Always returns 0, which the inner comment calls metric.
	 */
	public static int getUnitSystem(){
		// sistema di misura: per ora sempre 0 (metrico)
		return 0;
	}
}
