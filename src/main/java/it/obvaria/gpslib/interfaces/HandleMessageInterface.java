/*
 * A single callback that receives each posted Message.
 */
package it.obvaria.gpslib.interfaces;

import android.os.Message;

/**
 * Listener of the messages posted through HandleMessage.
 */
public interface HandleMessageInterface {

	public void gotMessage(Message msg);

}
