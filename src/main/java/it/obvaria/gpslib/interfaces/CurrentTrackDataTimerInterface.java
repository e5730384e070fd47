/*
 * One callback with no arguments or result; the implementer fetches whatever it needs.
 */
package it.obvaria.gpslib.interfaces;

/**
 * Called by CurrentTrackDataTimerTask on its Timer thread, every GET_DATA_INTERVAL.
 */
public interface CurrentTrackDataTimerInterface {

	public void GetCurrentData();

}
