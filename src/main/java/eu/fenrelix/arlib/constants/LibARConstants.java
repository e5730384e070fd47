/*
 * Mutable statics work as process-wide settings: Preview writes the camera angle, and GPSUtils
 * writes the location source.
 */
package eu.fenrelix.arlib.constants;

/**
 * Library-wide settings. The fields the app writes are static and not final.
 */
public class LibARConstants {

	/** Debug switch: use fake POIs. */
	public static boolean USES_FAKE_POIS = false;
	
	/** Log tag of the library. */
	public static String TAG = "ARLIB";
	
	/**
	 * Values for CURRENT_LOCATION_SOURCE; NONE stays until GPSUtils stores a location.
	 */
	public static final int LOCATION_SOURCE_NONE = 0;
	public static final int LOCATION_SOURCE_GPS = 1;
	public static final int LOCATION_SOURCE_NETWORK = 2;
	
	/** Source of the last location put into the sensors bean: one of LOCATION_SOURCE_*. */
	public static int CURRENT_LOCATION_SOURCE = LOCATION_SOURCE_NONE;
	
	/** Horizontal view angle of the camera in degrees; Preview replaces it with the camera's own once it is open. */
	public static float CAMERA_HORIZONTAL_VIEW_ANGLE = 60f;
}
