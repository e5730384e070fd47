/*
 * Builds the GPS export and temporary folder paths by joining the project folder constants, each
 * path ending with a slash.
 */
package eu.fenrelix.vialattea.ar.utils;

import eu.fenrelix.vialattea.ar.contants.ProjectConstants;

public class StorageUtils {

	public static String GPS_FOLDER = ProjectConstants.FOLDER_SDCARD + ProjectConstants.FOLDER_APPLICATION_MAIN + ProjectConstants.FOLDER_EXPORT_GPS + "/";
	public static String TMP_FOLDER = ProjectConstants.FOLDER_SDCARD + ProjectConstants.FOLDER_APPLICATION_MAIN + ProjectConstants.FOLDER_TMP + "/";

}
