/*
 * Static forwarding of debug and error messages to LibLog, unchanged.
 */
package it.obvaria.gpslib.utils;

/**
 * Log of the library: hands every message on to LibLog.
 */
public class MyLog {

	public static void d(String msg) {
		LibLog.d(msg);
	}

	public static void e(String msg) {
		LibLog.e(msg);
	}

}
