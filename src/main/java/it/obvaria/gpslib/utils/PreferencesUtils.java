/*
 * Stores and reads string values in one private SharedPreferences file, keyed by the public string
 * constants declared here. Every method reopens that file through the Context given to the
 * constructor, so an instance caches no values itself. Writes through setInPreferences block until
 * stored, while ClearPreferences wipes every key, usually without waiting.
 */
package it.obvaria.gpslib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import it.obvaria.gpslib.constants.LibConstants;

public class PreferencesUtils {

	public static final String SAVE_MILLIS_PAUSED_ON_NEXT_LOCATION = "SaveMillisPausedOnNextLocation";
	public static final String FIRST_LOCATION_MILLIS = "FirstLocationMillis";
	public static final String LAST_LOCATION_MILLIS = "LastLocationMillis";
	public static final String NOTIF_DRAWABLE_ICON = "NotifDrawableIcon";
	public static final String NOTIF_DRAWABLE_MESSAGE = "NotifDrawableMessage";

	public static final String LIVE_TRACKING_MODE = "LiveTrackingMode";
	public static final String LAST_SENT_LIVE_IDTRACK = "LastSentLiveIdTrack";
	public static final String PREVIOUS_LIVE_TRACKING_POINTS = "PrevLiveTrackingPoints";

	public static final String LAST_REC_TIME = "LastRecTime";
	public static final String PAUSED_REC_TIMES = "PausedRecTimes";
	public static final String START_PAUSE_MILLIS = "StartPauseMillis";
	public static final String START_REC_ASA_FIX = "StartRecASAFix";
	public static final String COVERED_DISTANCE = "CoveredDistance";
	public static final String CURRENT_IDTRACK = "CurrentIdTrack";
  public static final String ID_OWNER = "IdOwner";
  public static final String DESC_OWNER = "DescOwner";

	/**
	 * Each method opens this same file name, so all keys share one store.
	 */
	private static final String PREFS_CONFIG_NAME = LibConstants.TAG	+ "Config";

	Context context;

	public PreferencesUtils(Context _ctx) {
		context = _ctx;
	}

	/**
	 * Returns "0" for an absent key when wantZero is true, otherwise an empty string, so a missing
	 * numeric value can still be parsed as a number.
	 */
	public String getFromPreferences(String _prefKey, boolean wantZero) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_CONFIG_NAME, Context.MODE_PRIVATE);
		return prefs.getString(_prefKey, wantZero ? "0" : "");
	}

	public void setInPreferences(String _prefKey, String _val) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(_prefKey, _val);
		// commit blocks until the value is written to storage.
		editor.commit();
	}

	@SuppressLint("NewApi")
	public void ClearPreferences() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		// apply exists only from Gingerbread on, so older releases fall back to the blocking
		// commit; the SuppressLint annotation above silences the API-level warning for apply.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			editor.commit();
		else
			editor.apply();
	}

}
