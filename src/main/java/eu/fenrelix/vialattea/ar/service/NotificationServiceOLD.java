/*
 * IntentService that, for each handled intent, builds a ServiceUtils on the application context
 * and starts it; onDestroy terminates that helper.
 */
package eu.fenrelix.vialattea.ar.service;

import android.app.IntentService;
import android.content.Intent;

import eu.fenrelix.vialattea.ar.utils.ServiceUtils;

public class NotificationServiceOLD extends IntentService {

	ServiceUtils m_serviceUtils; 
	
	public NotificationServiceOLD() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		m_serviceUtils = new ServiceUtils(getApplicationContext());
		m_serviceUtils.startService(); 
	}
	
	// Chiamato quando si invoca Context.stopService o la service si autodistrugge
	@Override
	public void onDestroy() {
		
		// Skips terminate when no intent was handled, because then no helper exists.
		if(m_serviceUtils != null){
			m_serviceUtils.terminate();
		}
		
		super.onDestroy();
	}
}
