/*
 * TimerTask that, on each run, tells the registered LiveTrackingTimerInterface to send pending
 * live-track points. With no interface set, a run only logs.
 */
package it.obvaria.gpslib.tasks;

import android.text.format.DateUtils;

import it.obvaria.gpslib.interfaces.LiveTrackingTimerInterface;
import it.obvaria.gpslib.utils.LibLog;

import java.util.TimerTask;

public class LiveTrackingTimerTask  extends TimerTask {

	public static final long SEND_DATA_INTERVAL = DateUtils.MINUTE_IN_MILLIS/2;	// 30 sec
	
	private LiveTrackingTimerInterface timerInterface = null;
	
	public void setLiveTrackingTimerInterface( LiveTrackingTimerInterface _interface ){
		this.timerInterface = _interface;
	}
	
	@Override
	public void run() {
	
		LibLog.d("LiveTracking - checking for new live track points");
		// The callback runs on the thread that runs the task, which for a java.util.Timer is its
		// background thread.
		if( this.timerInterface != null )
			this.timerInterface.SendLiveTracks();
		
	}

}
