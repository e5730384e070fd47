/*
 * Reads the debuggable flag from the given Context's application info.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells a debug build from a release build, so callers can pick the development map key and
 * the debug log.
 */
public class SignedAppUtils {

	/**
	 * True only when the app was built debuggable; false on any error.
	 */
	public boolean isDebuggable(Context _context) {
		boolean ret = false;
		try {
			ret = (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception ex) {
			// Any exception, a null Context among them, counts as a release build.
			ret = false;
		}
		return ret;
	}
}
