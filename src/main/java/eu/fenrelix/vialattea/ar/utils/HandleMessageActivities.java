/*
 * Holds one static HandleMessageInterface receiver; PostMessage forwards each message to the
 * receiver last set, and drops it when none is set.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.os.Message;

import it.obvaria.gpslib.interfaces.HandleMessageInterface;

public class HandleMessageActivities {

	private static HandleMessageInterface handleMessage = null;
	
	public static void setHandleMessageInterface(HandleMessageInterface _handleMessage)
	{
		handleMessage = _handleMessage;
	}
	
	public static void PostMessage(Message msg)
	{
		if(handleMessage != null)
			handleMessage.gotMessage(msg);
	}
}
