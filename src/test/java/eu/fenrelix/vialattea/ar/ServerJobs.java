/*
 * Shared helpers for tests that use the app's web server and its background jobs. start resets the
 * static state, holds AsyncTasks, and starts the server. idleUntil then alternates between running
 * due main-looper messages and handing held tasks to a real serial executor, until a condition
 * holds or the time runs out. s_pending and s_running link the two: the first collects tasks as
 * they are submitted, the second counts tasks handed off but not yet done. value and update read
 * and write the app database, each opening and closing its own DBClass.
 */
package eu.fenrelix.vialattea.ar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * For the tests of the jobs that talk to the app's web server: starts the stand-in
 * (stubs/server) on the port the app's URLs name, resets the statics those jobs change, waits
 * for the app's background work, and reads the app's database.
 */
public final class ServerJobs {

	/**
	 * A relative path, so tests must run from the project directory.
	 */
	public static final File DATA = new File("stubs/server/data");
	/**
	 * Receives tasks from the overridden executor and is drained by idleUntil; both run on the
	 * test's main thread.
	 */
	private static final List<Runnable> s_pending = new ArrayList<Runnable>();
	/**
	 * Atomic because tasks decrement it on the executor's thread while idleUntil reads it on the
	 * test thread.
	 */
	private static final AtomicInteger s_running = new AtomicInteger();

	private ServerJobs() { }

	/** The stand-in on port 8765 serving _dataDir; the caller stops it with stop(0), then calls reset(). */
	public static HttpServer start(File _dataDir) throws IOException {
		// Resets first, so that a server test never starts with flags left by an earlier one.
		reset();
		holdTasks();
		return server.AppServer.start(8765, _dataDir);
	}

	/** From now on AsyncTasks wait for idleUntil (see there). */
	public static void holdTasks() {
		// Drops tasks held by an earlier test, so that they are not run here.
		s_pending.clear();
		ShadowPausedAsyncTask.overrideExecutor(s_pending::add);
	}

	/** The statics these jobs change, as a new process has them. */
	public static void reset() {
		Globals.setDownloadInProgress(false);
		Globals.setMinutesRefreshPOIs(0);
		Globals.setDownloadPOIRequest(0);
		Globals.setSqlLoadPOIRequest(false);
		Globals.setOnCloseDialog(false);
		Globals.setForceClose(false);
		Globals.setSensors(null);
		ProjectConstants.setWantedIdPOIType("1");
		LibARConstants.CURRENT_LOCATION_SOURCE = LibARConstants.LOCATION_SOURCE_NONE;
	}

	/**
	 * Runs what is due on the main looper until _done holds, for at most 20 s of real time; the
	 * looper's clock stays where it is. AsyncTasks wait for this call, then run in turn on a real
	 * thread, so a task started in onCreate begins once the screen is up, as it nearly always does
	 * on a phone. (Were MainAR's FirstLoadPOITask to open its transaction before MainAR.onCreate
	 * reaches LoadSettings, that query would wait for the connection while holding the DBClass
	 * lock the task needs next, and both threads would hang.)
	 */
	public static boolean idleUntil(BooleanSupplier _done) throws InterruptedException {
		// 800 rounds with a 25 ms sleep give the 20 s limit: 800 × 25 = 20000 ms.
		for (int i = 0; i < 800; i++) {
			// Runs messages already due, including results that tasks finished earlier have posted
			// back.
			shadowOf(Looper.getMainLooper()).idle();
			for (Runnable r : s_pending) {
				s_running.incrementAndGet();
				// SERIAL_EXECUTOR runs the tasks one at a time in the order they were added.
				AsyncTask.SERIAL_EXECUTOR.execute(() -> {
					try {
						r.run();
					} finally {
						s_running.decrementAndGet();
					}
				});
			}
			// Cleared after the hand-off, so a task is never run twice; tasks posted by the next
			// idle are caught in the next round.
			s_pending.clear();
			if (_done.getAsBoolean()) {
				// The last task may have posted its result after the previous idle, so one more
				// idle runs onPostExecute before returning.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
			TimeUnit.MILLISECONDS.sleep(25);
		}
		return false;
	}

	/** idleUntil all AsyncTasks started so far have ended, onPostExecute included. */
	public static boolean idleUntilTasksEnd() throws InterruptedException {
		// Both must be true: nothing is still held and nothing is still running. The final idle
		// inside idleUntil then delivers the last result.
		return idleUntil(() -> s_pending.isEmpty() && s_running.get() == 0);
	}

	/** First column of the first row of _sql in the app DB, or null. */
	public static String value(Context _ctx, String _sql, String... _args) {
		// Uses its own connection and always closes it, even when the query fails.
		DBClass db = new DBClass(_ctx);
		db.OpenDb();
		try (Cursor c = db.getDatabase().rawQuery(_sql, _args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.CloseDb();
		}
	}

	/**
	 * Executes one SQL statement with bound arguments and returns nothing.
	 */
	public static void update(Context _ctx, String _sql, Object... _args) {
		DBClass db = new DBClass(_ctx);
		db.OpenDb();
		db.getDatabase().execSQL(_sql, _args);
		db.CloseDb();
	}
}
