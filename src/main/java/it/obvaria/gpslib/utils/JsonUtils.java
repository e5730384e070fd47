/*
 * Moves GPSConfig settings between the database and JSON. getSettings reads the first result row
 * into a JSONObject keyed by column name. setSettings builds one UPDATE from whichever known keys
 * the JSON carries, passing each value through numericValue before it enters the SQL text. A
 * non-numeric value makes numericValue throw, so setSettings returns false before any SQL runs.
 */
package it.obvaria.gpslib.utils;

import it.obvaria.gpslib.db.LibDBClass;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static JSONObject getSettings(LibDBClass db) {

		final String query = "select " 
			          + "sound_effects, " 
			          + "auto_pause, " 
			          + "auto_pause_level, "
			          + "detail_level , "
			          + "use_geoid, " 
			          + "low_pass_filter_level, " 
			          + "run_gps_on_startup "
						+ " from GPSConfig";
		
		// Only the first row is used, so GPSConfig is treated as a single-row table.
		final Hashtable<String, String> hash = db.FastExecuteQuery(query).get(0);

		final JSONObject object = new JSONObject();
		Enumeration<String> iter = hash.keys();
		
		try {
			while( iter.hasMoreElements() ){
				String key = iter.nextElement();
				// Values stay strings as FastExecuteQuery returns them, so a column holding 1
				// appears as "1".
				object.put(key, hash.get(key) );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	
	}

	public static boolean setSettings(JSONObject json, LibDBClass db) {
		
		boolean ret;
		try {
			// update
			String query = "update GPSConfig set ";

			if (json.has("sound_effects")) {
				query += "sound_effects = " + numericValue(json, "sound_effects")
						+ ",";
			}

			if (json.has("auto_pause")) {
				query += "auto_pause = " + numericValue(json, "auto_pause") + ",";
			}

			if (json.has("auto_pause_level")) {
				query += "auto_pause_level = " + numericValue(json, "auto_pause_level")
						+ ",";
			}

			if (json.has("detail_level")) {
				query += "detail_level = " + numericValue(json, "detail_level")
						+ ",";
			}

			if (json.has("use_geoid")) {
				query += " use_geoid = " + numericValue(json, "use_geoid")
						+ ",";
			}

			if (json.has("low_pass_filter_level")) {
				query += " low_pass_filter_level = " + numericValue(json, "low_pass_filter_level")
						+ ",";
			}

			// Every clause ends in a comma, and the substring drops the last one:
			// {"auto_pause":"1"} becomes "update GPSConfig set auto_pause = 1".
			ret = db.FastExecuteUpdate( query.substring(0, query.length() - 1) );
		
		} catch (JSONException e) {
			ret = false;
			e.printStackTrace();
		}

		return ret;
		
	}

	/**
	 * Accepts only trimmed text that BigDecimal parses, such as 3, -0.5 or 1E3. Anything else is
	 * reported as a JSONException carrying the key.
	 */
	private static String numericValue(JSONObject json, String key) throws JSONException {
		final String value = json.getString(key).trim();
		try {
			new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new JSONException(key);
		}
		return value;
	}
	
}
