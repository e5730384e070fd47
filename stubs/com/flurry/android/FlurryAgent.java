// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): there is no analytics
// service here, so each call only writes what it got to the log (tag "FlurryAgent"). No key check,
// no network, any Context, any thread, never throws.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + context + " apiKey=" + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "onEvent " + eventId + " " + parameters);
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.w(TAG, "onError " + errorId + " message=" + message + " class=" + errorClass);
	}
}
