/*
 * Sends analytics events to FlurryAgent; flurryInsertActivity attaches the current Rome-time
 * DBUtils timestamp under "timestamp", and flurryOnEvent sends a parameter map only when one is
 * given.
 */
package eu.fenrelix.vialattea.ar.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {
	public static void flurryInsertActivity(String _activityName)
	{
	    Map<String, String> map = new HashMap<String, String>();
	    map.put("timestamp", DBUtils.getDateForDb());
		FlurryAgent.onEvent(_activityName,map);
	}
	
	public static void flurryOnEvent(String _event)
	{
		flurryOnEvent(_event,null);
	}
	
	public static void flurryOnEvent(String _event, Map<String, String> map)
	{
	    if(map!=null)
	    	FlurryAgent.onEvent(_event,map);
	    else
			FlurryAgent.onEvent(_event);
	}
}
