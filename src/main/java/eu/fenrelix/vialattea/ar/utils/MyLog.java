/*
 * Debug log entry point whose empty body drops every message.
 */
package eu.fenrelix.vialattea.ar.utils;

public class MyLog {
	
	public static void d(String msg)
	{
		// logging disabled
	}

}
