/*
 * One callback with no arguments; the implementer gathers the data and sends it.
 */
package it.obvaria.gpslib.interfaces;

/**
 * Called by LiveTrackingTimerTask on its Timer thread, when the live tracks are to be sent.
 */
public interface LiveTrackingTimerInterface {

	public void SendLiveTracks();

}
