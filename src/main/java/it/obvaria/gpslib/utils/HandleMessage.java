/*
 * Static relay for one HandleMessageInterface. Setting a listener replaces any earlier one.
 * PostMessage calls the listener on the caller's thread, or drops the message when none is set.
 */
package it.obvaria.gpslib.utils;

import android.os.Message;

import it.obvaria.gpslib.interfaces.HandleMessageInterface;

public class HandleMessage {

	private static HandleMessageInterface handleMessage = null;
	
	public static void setHandleMessageInterface( HandleMessageInterface _handleMessage ){
		handleMessage = _handleMessage;
	}
	
	public static void PostMessage( Message msg ){
		if( handleMessage != null ){
			handleMessage.gotMessage( msg );
		}
	}

}
