/*
 * Checks that finalizing a LibDBClass closes only a connection it opened itself. A database handed
 * in from outside stays open.
 */
package it.obvaria.gpslib.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.sqlite.SQLiteDatabase;

/** The gpslib database wrapper when it is collected. */
@RunWith(RobolectricTestRunner.class)
public class LibDBClassTest {

	@Test
	public void collectedWrapperClosesOnlyTheConnectionItOpened() throws Throwable {
		// An in-memory database passed to the constructor still belongs to the caller, so finalize
		// leaves it open and the test closes it.
		SQLiteDatabase shared = SQLiteDatabase.create(null);
		new LibDBClass(RuntimeEnvironment.getApplication(), shared).finalize();
		assertTrue(shared.isOpen());
		shared.close();

		// Here the connection comes from OpenDb, so finalize closes it.
		LibDBClass own = new LibDBClass(RuntimeEnvironment.getApplication());
		own.OpenDb();
		SQLiteDatabase opened = own.getDatabase();
		own.finalize();
		assertFalse(opened.isOpen());
	}
}
