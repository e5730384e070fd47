package it.obvaria.gpslib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtils {

	Context context;
	private PendingIntent pendingIntent = null;
	
	public AlarmUtils( Context _ctx ){
		this.context = _ctx;
	}
	
    /**
     * startTime is an offset in ms from now. Request code 1 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent, so a later call replaces the earlier alarm for the same class.
     */
    public void SetAlarm( Class<?> serviceClass, long startTime, long repeatTime ){
        Intent intent = new Intent(context, serviceClass);
        pendingIntent = PendingIntent.getService( context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        final AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarm.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime, repeatTime, pendingIntent );
    }

    /**
     * Cancels the alarm that SetAlarm sets for serviceClass, whichever instance set it.
     */
    public void RemoveAlarm( Class<?> serviceClass ){
        final AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarm.cancel( PendingIntent.getService( context, 1, new Intent(context, serviceClass), PendingIntent.FLAG_UPDATE_CURRENT ) );
    }
	
}
