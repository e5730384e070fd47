/*
 * Shows a change log dialog once per app version, with HTML text read from the changelog asset,
 * and records in private shared preferences that the dialog for that version was closed. show
 * stores the version in a static field that accept later reads to build the preference key, so
 * accept depends on show having run for the same version. Whether the dialog is closed with its
 * button, cancelled, or skipped because it was already closed, an activity implementing
 * OnChangelogAgreedTo gets onChangelogAgreedTo.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;

import eu.fenrelix.vialattea.ar.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChangeLog {
	public static final String PREFERENCES_CHANGELOG = "changelog";
	/**
	 * The version replaces the tag, so for version 1.2 the key is changelog1.2.closed.
	 */
	public static final String PREFERENCE_CHANGELOG_CLOSED = "changelog<VERSION>.closed";
	public static final String CHANGELOG = "changelog.txt";
	public static final String TAGVERSION = "<VERSION>";
	
	private static String m_curVersion;
	
	/**
	* Callback interface for activities showing the change log.
	* onChangelogAgreedTo() is invoked when the dialog is closed or cancelled,
	* or right away if the change log for this version was already closed.
	*/
	public interface OnChangelogAgreedTo {
	public void onChangelogAgreedTo();
	}
	
	/**
	 * Returns true only when this version's log was already closed and no dialog is shown; it
	 * returns false right after showing the dialog, before the user has answered.
	 */
	public static boolean show(final Activity activity, final String curVersion)
	{
		m_curVersion = curVersion;
		
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_CHANGELOG, Context.MODE_PRIVATE);
		
		// Check if we must display the changelog
		if (!preferences.getBoolean(PREFERENCE_CHANGELOG_CLOSED.replace(TAGVERSION, m_curVersion), false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String strTitle =  activity.getResources().getText(R.string.app_name).toString(); 
			builder.setTitle(strTitle + " v " + m_curVersion);
			builder.setCancelable(true);
			// Only this button stores the closed flag, so the dialog stops appearing for this
			// version.
			builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
					if (activity instanceof OnChangelogAgreedTo) {
					    ((OnChangelogAgreedTo) activity).onChangelogAgreedTo();
					}
				}
			});
			// Cancelling notifies the activity but stores no flag, so the log appears again on the
			// next call.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ChangeLog.cancel(activity);
				}
			});
			
			// An unreadable asset gives an empty message instead of an exception.
			builder.setMessage(Html.fromHtml(readChangelog(activity).toString()));
			
			// Create and display the dialog
			builder.create().show();
		} else {
			if (activity instanceof OnChangelogAgreedTo) {
			    ((OnChangelogAgreedTo) activity).onChangelogAgreedTo();
			}
			
			return true;
		}
		
		return false;
	}
	
	private static void accept(SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_CHANGELOG_CLOSED.replace(TAGVERSION, m_curVersion), true).commit();
	}
	
	private static void cancel(Activity activity) {
		if (activity instanceof OnChangelogAgreedTo) {
		    ((OnChangelogAgreedTo) activity).onChangelogAgreedTo();
		}
	}
	
	/**
	* Reads the change log data from the app assets.
	*
    * @return The change log data.
	*/
	private static CharSequence readChangelog(final Activity activity) 
	{
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(CHANGELOG)));
			
			final StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
			sb.append(line).append('\n');
			}
			
			return sb;
		} catch (final IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	// Close a closeable stream.
	private static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
				// Ignore.
			}
		}
	}
}
