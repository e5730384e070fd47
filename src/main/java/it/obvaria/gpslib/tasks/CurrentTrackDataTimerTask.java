/*
 * TimerTask that, each time it runs, asks the registered CurrentTrackDataTimerInterface to fetch
 * current track data. Until an interface is set, a run only logs.
 */
package it.obvaria.gpslib.tasks;

import android.text.format.DateUtils;

import it.obvaria.gpslib.interfaces.CurrentTrackDataTimerInterface;
import it.obvaria.gpslib.utils.LibLog;

import java.util.TimerTask;

public class CurrentTrackDataTimerTask extends TimerTask {

	public static final long GET_DATA_INTERVAL = DateUtils.MINUTE_IN_MILLIS/2;	// 30 sec
	
	private CurrentTrackDataTimerInterface timerInterface = null;
	
	public void setCurrentTrackDataTimerInterface( CurrentTrackDataTimerInterface _interface ){
		this.timerInterface = _interface;
	}
	
	@Override
	public void run() {
		
		LibLog.d("CurrentTrackDataTimerTask - getting current track datas");
		
		// The callback runs on whatever thread runs the task; under a java.util.Timer that is the
		// timer's background thread, not the UI thread.
		if( this.timerInterface != null )
			this.timerInterface.GetCurrentData();

	}

}
