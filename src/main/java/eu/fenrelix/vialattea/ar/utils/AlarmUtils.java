/*
 * Schedules a repeating wake-up alarm that starts a given service class, and cancels it again,
 * through the context given to the constructor. Both methods build an intent for the class with
 * request code 1, so CancelAlarm matches the pending intent that SetAlarm registered.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtils {

	Context context;
	
	public AlarmUtils(Context _ctx) {
		super();
		this.context = _ctx;
	}
	
	public void SetAlarm(Class<?> serviceClass, long startTime, long repeatTime)
	{
	    Intent intent = new Intent(context, serviceClass);
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this class and code.
	    PendingIntent pintent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Repeat every repeatTime milliseconds, starting after startTime milliseconds
	    alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime ,
	    		repeatTime, pintent); 
	}

	public void CancelAlarm(Class<?> serviceClass)
	{
	    Intent intent = new Intent(context, serviceClass);
	    PendingIntent sender = PendingIntent.getService(context, 1, intent, 0);
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}
	
}
