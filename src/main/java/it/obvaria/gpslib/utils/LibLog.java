package it.obvaria.gpslib.utils;

import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;

/**  
 *  
 * Class containing static method to log to file  
 * 
 */  
public class LibLog {

	/**
	 * Runs only when debug logging is off and a log folder is set. It removes the undated files
	 * that d and e write in that mode.
	 */
	public static void deleteServiceLogs () {
    	if (!LibConstants.WANT_DEBUG_LOG && !LibConstants.LOG_FOLDER.equals("")) {
    		// deletes previous service log file
			String logFile = "DEBUG.txt";
			MiscUtils.DeleteFile(LibConstants.LOG_FOLDER+"/"+logFile);
			
			logFile = "ERROR.txt";
			MiscUtils.DeleteFile(LibConstants.LOG_FOLDER+"/"+logFile);
    	}
    }
	
	
	/**
	 * With debug on, writes to logcat and to a daily file named from the first 10 characters of
	 * getDateForDb. With it off, writes only to one undated file.
	 */
	public static void d (String msg) {
		if (LibConstants.WANT_DEBUG_LOG) {
			Log.d(LibConstants.TAG, msg);
			if (!LibConstants.LOG_FOLDER.equals("")) {
				String logFile = MiscUtils.getDateForDb().substring(0, 10) + "_"+"DEBUG.txt";
				MiscUtils uti = new MiscUtils();
				uti.WritePlainFile(LibConstants.LOG_FOLDER+"/"+logFile, msg);
			}
		} else {
			if (!LibConstants.LOG_FOLDER.equals("")) {
				// we want possible debug logs only in case of service debug
				String logFile = "DEBUG.txt";
				MiscUtils uti = new MiscUtils();
				uti.WritePlainFile(LibConstants.LOG_FOLDER+"/"+logFile, msg);
				
			}
		}
	}
	
	/**
	 * Same routing as d, using ERROR files.
	 */
	public static void e (String msg) {
		if (LibConstants.WANT_DEBUG_LOG) {
			Log.e(LibConstants.TAG, msg);
			if (!LibConstants.LOG_FOLDER.equals("")) {
				String logFile = MiscUtils.getDateForDb().substring(0, 10) + "_"+"ERROR.txt";
				MiscUtils uti = new MiscUtils();
				uti.WritePlainFile(LibConstants.LOG_FOLDER+"/"+logFile, msg);
			}
		} else {
			if (!LibConstants.LOG_FOLDER.equals("")) {
				// we want possible debug logs only in case of service debug
				String logFile = "ERROR.txt";
				MiscUtils uti = new MiscUtils();
				uti.WritePlainFile(LibConstants.LOG_FOLDER+"/"+logFile, msg);
			}
		}
	}
}
