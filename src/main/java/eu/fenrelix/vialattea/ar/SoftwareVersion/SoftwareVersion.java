/*
 * Process-wide static holder for a fixed app name and a version string; every caller sees the last
 * value set.
 */
package eu.fenrelix.vialattea.ar.SoftwareVersion;

/**
 * Holds the application name and the version string, which Startup sets from the package
 * info. The version stays "" until it is set.
 */
public class SoftwareVersion {

	private static final String APP_NAME = "Vialattea AR";
	
	private static String m_version = "";
	
	public static void setVersion(String _version) {
		m_version = _version;
	}
	
	public static String getVersion() {
		return m_version;
	}
	
	public static String getAppName() {
		return APP_NAME;
	}
}
