/*
 * Installed as the default uncaught-exception handler, it turns one crash into a series of error
 * reports that share a single token. It then hands the same thread and throwable to whichever
 * handler was the default when it was built.
 */
package it.obvaria.gpslib.utils;

import android.os.Build;

import it.obvaria.gpslib.interfaces.FlurryInterface;

import java.util.StringTokenizer;

/**
 * Reports a crash through the FlurryInterface it is given, then passes it to the previously
 * installed handler so the app still terminates.
 */
public class LibSuperExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The handler that was the default at construction time; null when none was set, which the
	 * last step checks.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	/**
	 * When this is null nothing is reported, but the crash still reaches defaultUEH.
	 */
	private FlurryInterface flurryInterface = null;

	public LibSuperExceptionHandler(FlurryInterface _flurryInterface) {
		// The old handler is captured here, so build this before installing it as the default.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.flurryInterface = _flurryInterface;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Model plus a timestamp with separators stripped gives each crash its own token.
		String _avoidGroup = Build.MODEL + " TOK" + LibUtils.getDateForDb().replace("-", "").replace(":", "").replace(' ', '.');
		// The message comes first, then the full trace, all in one string that is split next.
		String msg = "MESSAGE : " + ex.getMessage() + "\nSTACKTRACE : " + LibUtils.getStackTrace(ex);

		// the stack trace is split into chunks, each sent as a separate error
		if (flurryInterface != null) {
			StringTokenizer tok = LibUtils.SplitStackTrace(msg);
			while (tok.hasMoreTokens()) {
				// Every chunk repeats the same token and the thread name, so the pieces of one
				// crash can be matched up.
				flurryInterface.onError("LibSuperExceptionHandler", _avoidGroup + "-" + tok.nextToken(), thread.getName());
			}
		}
		// procediamo a far capottare la app (there may be no previous handler)
		if (defaultUEH != null)
			defaultUEH.uncaughtException(thread, ex);
	}
}
