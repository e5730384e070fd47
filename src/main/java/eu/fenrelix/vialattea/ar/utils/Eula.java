/*
 * Keeps one acceptance flag in a private preferences file and, until it is set, shows a
 * cancellable dialog with the EULA text from assets. Accepting writes the flag and then notifies
 * the activity through OnEulaAgreedTo if it implements it; refusing or cancelling finishes the
 * activity. When the flag is already set the callback runs at once, so an implementing activity
 * can put its startup in onEulaAgreedTo and reach it the same way on every run.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import eu.fenrelix.vialattea.ar.R;
import it.obvaria.gpslib.utils.LibUtils;

/**
 * Shows eula.txt from assets until the user accepts it once. Refusing or cancelling closes the
 * activity.
 */
public class Eula {
	/**
	 * Name of the preferences file, kept apart from the app's other preferences.
	 */
	public static final String PREFERENCES_EULA = "eula";
	/**
	 * One flag for all versions: once accepted, the EULA is not shown again.
	 */
	public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	public static final String EULA = "eula.txt";
	
	/**
	* Callback interface for activities showing the EULA.
	* onEulaAgreedTo() is invoked when the EULA is accepted,
	* or right away if it was already accepted.
	*/
	public interface OnEulaAgreedTo {
	public void onEulaAgreedTo();
	}
	
	/**
	 * Returns true only when the EULA was already accepted, with the callback fired at once;
	 * returns false when the dialog is shown.
	 */
	public static boolean show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		
		// Check if we must display the EULA
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The flag is written before the callback, so a call to show from inside the
					// callback finds it set.
					accept(preferences);
					// An activity that does not implement the interface gets no notification of
					// acceptance.
					if (activity instanceof OnEulaAgreedTo) {
					    ((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			// Cancelling counts as refusing: the flag stays unset and no callback runs.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});
			
			// An unreadable asset gives an empty message rather than an error.
			builder.setMessage(LibUtils.readAsset(activity, EULA));
			
			// Create and display the dialog
			builder.create().show();
		} else {
			if (activity instanceof OnEulaAgreedTo) {
			    ((OnEulaAgreedTo) activity).onEulaAgreedTo();
			}
			
			return true;
		}
		
		// show has returned by the time the user answers, so acceptance is known only through the
		// callback.
		return false;
	}
	
	private static void accept(SharedPreferences preferences) {
		// commit writes synchronously and returns only after the value is stored.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}
	
	private static void refuse(Activity activity) {
		// finish closes only this activity, not the rest of the task.
		activity.finish();
	}
}
