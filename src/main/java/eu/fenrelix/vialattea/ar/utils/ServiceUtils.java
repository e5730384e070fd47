/*
 * Runs a periodic background refresh on an Android Handler. startService reads the refresh
 * settings from the Configuration table and then schedules the tick runnable. Each tick rereads
 * the settings, downloads notifications when a network is up, and reschedules itself. Because the
 * interval and the messaging flag are reread on every tick, changes to the Configuration table
 * take effect from the next run. When a download reports new notifications and messaging is
 * enabled, a system notification is posted that opens the notification list.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.ElencoNotifiche;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SchedaOpzioniPOI;
import eu.fenrelix.vialattea.ar.beans.NotificationsRefreshResultBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.interfaces.NotificationsUpdateFinishedListener;
import eu.fenrelix.vialattea.ar.notifications.AsynchNotificationsUpdater;

import java.util.ArrayList;
import java.util.Hashtable;

public class ServiceUtils {

	private Context context = null;
	private Globals globals = null;
	/**
	 * Bound to the Looper of the thread that constructs this object, so tick runs on that thread;
	 * constructing it on a thread without a Looper throws.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Only a stored value of "1" enables alerts.
	 */
	private boolean messagingEnabled = true;
	
	public ServiceUtils(Context _context) {
		context = _context;
	}
	
	public void startService() {
		globals = new Globals();
		DBClass db = new DBClass(context);
		this.UpdateRefreshSettings(db);
		CheckLiveUpdateSettings();
	}

	/**
	 * Returns false when there is no active network or when asking throws, so a failed check skips
	 * the download instead of aborting the tick.
	 */
	private boolean isOnline() {
		boolean ret = false;
		try {
		    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    if (cm.getActiveNetworkInfo() != null) {
		    	ret = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		    }
		} catch (Exception e)
		{
			
		}
		return ret;
	}
	private void DownloadNotifications(DBClass db) {
		AsynchNotificationsUpdater asynch = new AsynchNotificationsUpdater(context, db, false);
		asynch.setNotificationsUpdateFinishedListener(new NotificationsUpdateFinishedListener() {
			
			@Override
			public void onNotificationsUpdateFinished(NotificationsRefreshResultBean result) {
				// Zero received notifications or a disabled messaging flag produce no alert.
				if (result.getNumberOfReceivedNotifications() > 0 && messagingEnabled)
				{
					showNotificationAlert();
				}
			}
		});
		
		asynch.AggiornaNotifiche();
	}
	
	private void UpdateRefreshSettings(DBClass db) {
		ArrayList<Hashtable<String, String>> arrDati = db.FastExecuteQuery("select liveUpdateEnabled, liveUpdateFrequency, liveNotificationsUpdateEnabled from Configuration");
		this.messagingEnabled = DBUtils.getFirstValue(arrDati, "liveNotificationsUpdateEnabled").equals("1");
		// Integer.parseInt throws NumberFormatException on a non-numeric value, which stops
		// startService or the tick before the next tick is scheduled.
		int minutes = Integer.parseInt(DBUtils.getFirstValue(arrDati, "liveupdatefrequency"));
		Globals.setMinutesRefreshPOIs(minutes);
	}


	private void CheckLiveUpdateSettings() {
		// Removing first keeps at most one tick queued, even when startService is called again
		// while a tick is pending.
		mHandler.removeCallbacks(tick);
		if (Globals.getMillisRefreshPOIs() > 0)
		{
			mHandler.postDelayed(tick, Globals.getMillisRefreshPOIs());
		}
	}

	private Runnable tick = new Runnable() 
	{
	    public void run() 
	    {			
			DBClass db = new DBClass(context);
			UpdateRefreshSettings(db);
			if (isOnline())
			{
				DownloadNotifications(db);				
			}
			// The tick reschedules itself while the interval stays positive; a zero interval or
			// terminate() stops the chain.
			CheckLiveUpdateSettings();
	    }	
	};

	private int mNotificationId = 3434;
	private void showNotificationAlert() {
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder( context )								        					
				        .setSmallIcon( R.drawable.icon_bar )
				        .setContentTitle( context.getResources().getString( R.string.notification_title ) ).
				        setContentText( context.getResources().getString( R.string.notification_message ) );
		mBuilder.setAutoCancel( true );
		Intent resultIntent = new Intent(context, ElencoNotifiche.class);								
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
		// Puts the parent activities declared for SchedaOpzioniPOI under the notification list, so
		// Back from the list goes to them instead of leaving the task.
		stackBuilder.addParentStack( SchedaOpzioniPOI.class );									
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
		PendingIntent resultPendingIntent =
		stackBuilder.getPendingIntent(
		    0,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// the fixed id lets later alerts replace the previous notification
		mNotificationManager.notify(mNotificationId, mBuilder.getNotification());
	}
	

	public void terminate() {
		// Removes the queued tick, which ends the self-rescheduling chain; startService can start
		// it again.
		mHandler.removeCallbacks(tick);
	}
}
