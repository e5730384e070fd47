/*
 * Owns one ServiceUtils, created and started once in onCreate and terminated in onDestroy. Every
 * start request returns START_STICKY, and binding is refused.
 */
package eu.fenrelix.vialattea.ar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.fenrelix.vialattea.ar.utils.ServiceUtils;

/**
 * Keeps the notification polling of ServiceUtils alive. ServiceUtils is built in onCreate, on the
 * main thread, so its ticks run on the main looper; later starts reuse it.
 */
public class NotificationService extends Service {

	ServiceUtils m_serviceUtils; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		m_serviceUtils = new ServiceUtils(getApplicationContext());
		m_serviceUtils.startService(); 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it kills it; a restart runs
		// onCreate again with a new ServiceUtils.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to the service.
		return null;
	}
	
	// Chiamato quando si invoca Context.stopService o la service si autodistrugge
	@Override
	public void onDestroy() {
		
		// Null only if onCreate stopped before assigning it.
		if(m_serviceUtils != null){
			m_serviceUtils.terminate();
		}
		
		super.onDestroy();
	}
}
