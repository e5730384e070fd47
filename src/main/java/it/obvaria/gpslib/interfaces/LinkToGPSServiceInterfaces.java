/*
 * Callback contract through which GPS-side code pushes state to a listener. It covers recording
 * start and end times, satellite counts, covered distance, current and average speed, auto-pause,
 * battery level, save and live-tracking progress, new locations and filtered track data. It also
 * carries requests to open or close dialogs and toasts. Every member is a void notification, and
 * the interface fixes no call order or thread.
 */
package it.obvaria.gpslib.interfaces;

import android.location.Location;

import it.obvaria.gpslib.beans.TrackFilterResult;

public interface LinkToGPSServiceInterfaces {
	
	public void onUpdateRecordingTime(long tsStart, long tsEnd);
	
	public void onUpdateRecordingTimeEffective(long tsStart,
			long tsEnd);

	public void onSatellitesListChanged(int fixed,
			int total);

	public void onCoveredDistanceMetres(float last_covered_distance);

	public void onAutoPause(boolean paused);

	public void onLogSavingTrack(int totlocs);

	public void onLastLiveSentIdTrack(int last_live_sent_id);

	public void onCurrentSpeed(double speed);

	public void onAverageSpeed(double average);

	public void onDialogTooLowBattery();

	public void onDialogRecordingStarted();

	public void onManageGPSStatus(boolean gps_started, boolean gps_status_on);

	public void onShowCoordinates(Location location);

	public void tryCloseNotFoundSatsDialog();

	public void onResetTimersAndLog();
	
	public void onBatteryLevel(double percentage);
	
	public void onMessageToastNoSignal();
	
	public void onCurrentTrackDataUpdate( TrackFilterResult data );
	
	public void onSatellitesNotDetected();
	
	public void AutoRecorderStarted();
	
	public void SetAutoRecorderButton(boolean status);
	
	

}
