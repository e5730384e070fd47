package it.obvaria.gpslib.interfaces;

/**
 * Events of the GPS service that the activity using it has to handle.
 */
public interface ServiceEventsInterface {

	// the battery is too low: the recording ends and the current track is to be saved
	public void SaveTrackForLowBattery();

}
