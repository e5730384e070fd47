/*
 * Two callbacks the library calls to report either an event with its parameters or an error.
 */
package it.obvaria.gpslib.interfaces;

import java.util.Map;

/**
 * Lets the library report events and errors without depending on the analytics library: the
 * application forwards them to it.
 */
public interface FlurryInterface {

	public void onEvent(String eventCode, Map<String, String> parameters);

	/**
	 * procName says where the error happened; the crash handler passes the thread name here.
	 */
	public void onError(String errCode, String errDesc, String procName);

}
