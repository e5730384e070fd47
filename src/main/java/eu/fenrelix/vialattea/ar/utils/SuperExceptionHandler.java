package eu.fenrelix.vialattea.ar.utils;

import android.os.Build;

import com.flurry.android.FlurryAgent;

import it.cap.java.CapUtils;

import java.util.StringTokenizer;

/**
 * Reports a crash to Flurry, then passes it to the previously installed handler so the app still
 * terminates.
 */
public class SuperExceptionHandler  implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public SuperExceptionHandler() {
		// The old handler is captured here, so build this before installing it as the default.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Model plus a timestamp with separators stripped gives each crash its own token.
		String _avoidGroup = Build.MODEL + " TOK" + DBUtils.getDateForDb().replace("-", "").replace(":", "").replace(' ', '.');
		String msg = "MESSAGE : " + ex.getMessage() + "\nSTACKTRACE : " + CapUtils.getStackTrace(ex);

		// the timestamp token groups the chunks of one stack trace together
		// the stack trace is split into chunks, each sent as a separate error
		StringTokenizer tok = CapUtils.SplitStackTrace(msg);
		while ( tok.hasMoreTokens() ) {
			FlurryAgent.onError("SuperExceptionHandler", _avoidGroup + "-" + tok.nextToken(), thread.getName());
		}
		// procediamo a far capottare la app
			defaultUEH.uncaughtException(thread, ex);
	}
}
