/*
 * Starts NotificationService whenever this receiver is handed a broadcast.
 */
package eu.fenrelix.vialattea.ar.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.fenrelix.vialattea.ar.service.NotificationService;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent bootintent) {
		 // The action of bootintent is never read, so any broadcast delivered here starts the
		 // service; setClass makes the intent explicit.
		 Intent i = new Intent("eu.fenrelix.vialattea.ar.service.NotificationService");
		 i.setClass(context, NotificationService.class);
	     context.startService(i);	
	}	

}
