package it.obvaria.gpslib.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmUtils {

	Context context;
	
	public AlarmUtils( Context _ctx ){
		this.context = _ctx;
	}
	
    /**
     * startTime is an offset in ms from now. Request code 1 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent, so a later call replaces the earlier alarm for the same class.
     */
    public void SetAlarm( Class<?> serviceClass, long startTime, long repeatTime ){
        final AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarm.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTime, repeatTime, getPendingIntent(serviceClass) );
    }

    /**
     * Cancels the alarm that SetAlarm sets for serviceClass, whichever instance set it.
     */
    public void RemoveAlarm( Class<?> serviceClass ){
        final AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarm.cancel( getPendingIntent(serviceClass) );
    }

    /** The one PendingIntent that starts serviceClass, whichever instance asks for it. */
    private PendingIntent getPendingIntent( Class<?> serviceClass ){
        return PendingIntent.getService( context, 1, new Intent(context, serviceClass), PendingIntent.FLAG_UPDATE_CURRENT );
    }
	
}
